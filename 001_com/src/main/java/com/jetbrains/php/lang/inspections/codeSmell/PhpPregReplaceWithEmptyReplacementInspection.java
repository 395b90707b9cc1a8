package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.StringLiteralExpressionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.intellij.lang.regexp.RegExpFile;
import org.intellij.lang.regexp.RegExpTT;
import org.intellij.lang.regexp.psi.RegExpAtom;
import org.intellij.lang.regexp.psi.RegExpBranch;
import org.intellij.lang.regexp.psi.RegExpChar;
import org.intellij.lang.regexp.psi.RegExpClass;
import org.intellij.lang.regexp.psi.RegExpClassElement;
import org.intellij.lang.regexp.psi.RegExpClosure;
import org.intellij.lang.regexp.psi.RegExpElement;
import org.intellij.lang.regexp.psi.RegExpPattern;
import org.intellij.lang.regexp.psi.RegExpSimpleClass;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.ObjectUtils.tryCast;
import static com.jetbrains.php.lang.inspections.codeSmell.PhpPregMatchWithoutEffectiveRegexpInspection.getOnlyChildOfType;
import static com.jetbrains.php.lang.inspections.codeSmell.PhpPregMatchWithoutEffectiveRegexpInspection.isLineEnd;
import static com.jetbrains.php.lang.inspections.codeSmell.PhpPregMatchWithoutEffectiveRegexpInspection.isLineStart;
import static com.jetbrains.php.lang.psi.PhpPsiElementFactory.createFunctionReference;

public final class PhpPregReplaceWithEmptyReplacementInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "preg_replace")) return;
        PsiElement[] params = reference.getParameters();
        ParameterList parameterList = reference.getParameterList();
        if (parameterList == null || params.length != 3) return;
        StringLiteralExpression replacement = tryCast(parameterList.getParameter("replacement", 1), StringLiteralExpression.class);
        if (replacement == null || !replacement.getContents().isEmpty()) return;

        StringLiteralExpressionImpl pattern = tryCast(parameterList.getParameter("pattern", 0), StringLiteralExpressionImpl.class);
        if (pattern == null) return;
        String options = pattern.getRegExpOptionsText();
        if (options == null || !options.isEmpty()) return;

        RegExpBranch[] branches = getBranches(pattern);
        if (branches == null || branches.length > 2) return;

        PhpTrimFunctionDescriptor phpTrimFunctionDescriptor = getPhpTrimFunctionDescriptor(branches);
        if (phpTrimFunctionDescriptor == null) return;

        holder.registerProblem(reference, PhpBundle.message("inspection.message.can.be.replaced.with.str.function", phpTrimFunctionDescriptor.getFunctionName()),
                               new PhpReplacePregReplaceFunctionCallQuickFix(phpTrimFunctionDescriptor));
      }
    };
  }

  private static RegExpBranch @Nullable [] getBranches(@NotNull StringLiteralExpression pattern) {
    if (PhpPsiUtil.getChildByCondition(pattern, Variable.INSTANCEOF) != null) return null;

    Pair<PsiElement, TextRange> injectionInfo = ContainerUtil.getOnlyItem(
      InjectedLanguageManager.getInstance(pattern.getProject()).getInjectedPsiFiles(pattern));
    RegExpFile injectedRegexpFile = injectionInfo != null ? tryCast(injectionInfo.getFirst(), RegExpFile.class) : null;
    if (injectedRegexpFile == null) return null;

    RegExpPattern child = getOnlyChildOfType(injectedRegexpFile, RegExpPattern.class);
    if (child == null) return null;
    return child.getBranches();
  }

  private static @Nullable PhpTrimFunctionDescriptor getPhpTrimFunctionDescriptor(RegExpBranch @NotNull [] branches) {
    if (branches.length == 1) {
      return getLeftOrRightTrimFunction(branches[0]);
    }
    if (branches.length == 2) {
      PhpTrimFunctionDescriptor trimFromLeftBranch = getLeftOrRightTrimFunction(branches[0]);
      PhpTrimFunctionDescriptor trimFromRightBranch = getLeftOrRightTrimFunction(branches[1]);
      if (trimFromLeftBranch == null || trimFromRightBranch == null) return null;
      return composeTrimFunction(trimFromLeftBranch, trimFromRightBranch);
    }
    return null;
  }

  private static @Nullable PhpTrimFunctionDescriptor composeTrimFunction(@NotNull PhpTrimFunctionDescriptor trimFromLeftBranch,
                                                                         @NotNull PhpTrimFunctionDescriptor trimFromRightBranch) {
    String leftBranchFunctionName = trimFromLeftBranch.getFunctionName();
    String rightBranchFunctionName = trimFromRightBranch.getFunctionName();
    if (!((leftBranchFunctionName.equals("ltrim") && rightBranchFunctionName.equals("rtrim")) ||
          (leftBranchFunctionName.equals("rtrim") && rightBranchFunctionName.equals("ltrim")))) {
      return null;
    }
    Set<String> leftBranchCharsToTrim = trimFromLeftBranch.getCharsToTrim();
    Set<String> rightBranchCharsToTrim = trimFromRightBranch.getCharsToTrim();
    if (!(leftBranchCharsToTrim.containsAll(rightBranchCharsToTrim) &&
          rightBranchCharsToTrim.containsAll(leftBranchCharsToTrim))) {
      return null;
    }
    return new PhpTrimFunctionDescriptor("trim", rightBranchCharsToTrim);
  }

  private static @Nullable PhpTrimFunctionDescriptor getLeftOrRightTrimFunction(@NotNull RegExpBranch branch) {
    RegExpAtom @NotNull [] atoms = branch.getAtoms();
    if (atoms.length == 2) {
      if (isLineStart(atoms[0])) {
        Set<String> charsToTrim = getCharsToTrim(atoms[1]);
        if (charsToTrim == null) return null;
        return new PhpTrimFunctionDescriptor("ltrim", charsToTrim);
      }
      else if (isLineEnd(atoms[1])) {
        Set<String> charsToTrim = getCharsToTrim(atoms[0]);
        if (charsToTrim == null) return null;
        return new PhpTrimFunctionDescriptor("rtrim", charsToTrim);
      }
    }
    return null;
  }

  private static @Nullable Set<String> getCharsToTrim(@NotNull RegExpAtom atom) {
    RegExpClosure closure = tryCast(atom, RegExpClosure.class);
    if (closure == null) return null;
    IElementType firstQuantifier = closure.getQuantifier().getFirstChild().getNode().getElementType();
    if (firstQuantifier != RegExpTT.STAR && firstQuantifier != RegExpTT.PLUS) return null;

    RegExpSimpleClass regExpSimpleClass = tryCast(closure.getAtom(), RegExpSimpleClass.class);
    if (regExpSimpleClass != null) {
      RegExpSimpleClass.Kind kind = regExpSimpleClass.getKind();
      if (kind == RegExpSimpleClass.Kind.SPACE) {
        // an empty set means the trim function's default characters
        return new HashSet<>();
      }
    }

    RegExpClass regExpClass = tryCast(closure.getAtom(), RegExpClass.class);
    if (regExpClass != null && !regExpClass.isNegated()) {
      Set<String> charsToTrim = new HashSet<>();
      for (RegExpClassElement classElement : regExpClass.getElements()) {
        String charToTrim = getCharToTrim(classElement);
        if (charToTrim == null) return null;
        charsToTrim.add(charToTrim);
      }
      return charsToTrim;
    }
    String charToTrim = getCharToTrim(closure.getAtom());
    if (charToTrim == null) return null;
    return Collections.singleton(charToTrim);
  }

  private static @Nullable String getCharToTrim(@NotNull RegExpElement element) {
    RegExpChar regExpChar = tryCast(element, RegExpChar.class);
    int charValue = regExpChar == null ? -1 : regExpChar.getValue();
    if (charValue == -1) return null;
    IElementType type = regExpChar.getFirstChild().getNode().getElementType();
    if (type.equals(StringEscapesTokenTypes.INVALID_CHARACTER_ESCAPE_TOKEN) ||
        type.equals(RegExpTT.NAMED_CHARACTER) ||
        type.equals(RegExpTT.REDUNDANT_ESCAPE) ||
        type.equals(RegExpTT.CTRL)) {
      return null;
    }
    else if (type.equals(RegExpTT.ESC_CHARACTER)) {
      return Character.toString((char)charValue);
    }
    else if (type.equals(RegExpTT.ESC_CTRL_CHARACTER) || type.equals(RegExpTT.CTRL_CHARACTER)) {
      return PhpTrimFunctionDescriptor.ESC_CTRL_CHARS.get(charValue);
    }
    else {
      return regExpChar.getText();
    }
  }

  private static class PhpTrimFunctionDescriptor {

    private final @NotNull String myFunctionName;
    private final @NotNull Set<String> myCharsToTrim;
    private final boolean myTrimDefaultChars;

    private static final Map<Integer, String> ESC_CTRL_CHARS = Map.of(
      (int)'\n', "\\n",
      (int)'\r', "\\r",
      (int)'\t', "\\t",
      (int)'\f', "\\f",
      (int)'\b', "\\b",
      (int)'\u0007', "\\u{0007}",
      (int)'\u001b', "\\u{001b}"
    );

    private PhpTrimFunctionDescriptor(@NotNull String functionName, @NotNull Set<String> charsToTrim) {
      myFunctionName = functionName;
      myCharsToTrim = charsToTrim;
      myTrimDefaultChars = charsToTrim.isEmpty();
    }

    private @NotNull String getFunctionName() {
      return myFunctionName;
    }

    private @NotNull Set<String> getCharsToTrim() {
      return myCharsToTrim;
    }
  }

  private static class PhpReplacePregReplaceFunctionCallQuickFix extends PsiUpdateModCommandQuickFix {

    private final PhpTrimFunctionDescriptor myTrimFunctionDescriptor;

    private PhpReplacePregReplaceFunctionCallQuickFix(PhpTrimFunctionDescriptor trimFunctionDescriptor) {
      myTrimFunctionDescriptor = trimFunctionDescriptor;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.str.function.call", myTrimFunctionDescriptor.getFunctionName());
    }

    private String getCharsToTrim() {
      StringBuilder charsToTrim = new StringBuilder();
      for (String charToTrim : myTrimFunctionDescriptor.getCharsToTrim()) {
        if (charToTrim.length() == 1 && "\"\\$".contains(charToTrim)) charsToTrim.append('\\');
        charsToTrim.append(charToTrim);
      }
      return charsToTrim.toString();
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      FunctionReference reference = tryCast(element, FunctionReference.class);
      if (reference == null) return;
      ParameterList parameterList = reference.getParameterList();
      if (parameterList == null) return;

      PsiElement subject = parameterList.getParameter("subject", 2);
      if (subject == null) return;

      String charsToTrim = getCharsToTrim();
      String subjectText = subject.getText();
      String trimFunctionText = myTrimFunctionDescriptor.myTrimDefaultChars
                                ? String.format("%s(%s)", myTrimFunctionDescriptor.getFunctionName(), subjectText)
                                : String.format("%s(%s, %s)", myTrimFunctionDescriptor.getFunctionName(),
                                                subjectText, '"' + charsToTrim + '"');
      FunctionReference trimFunction = createFunctionReference(reference.getProject(), trimFunctionText);
      reference.replace(trimFunction);
    }
  }
}
