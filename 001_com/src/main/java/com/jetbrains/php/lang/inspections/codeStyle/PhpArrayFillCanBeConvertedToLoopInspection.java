/*
 * Flags calls to the global array_fill whose first two arguments are number literals or variables,
 * and offers a quick fix that rewrites the call as a for loop filling a new array. The visitor
 * only checks the shape of the arguments. The fix picks an array name and an iterator name that
 * are not already taken by variables declared around the call. If the fill value is complex, the
 * fix moves it into its own assignment first. It then builds the loop text with
 * getForStatementTemplate and passes it to the shared replaceCallWithStatement helper of the
 * array_filter fix.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpConvertArrayFilterToLoopQuickFix;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpNameStyle;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;

import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpArrayFillCanBeConvertedToLoopInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpFunctionCall(FunctionReference arrayFillCall) {
        if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(arrayFillCall, "array_fill")) {
          return;
        }
        PsiElement[] arguments = arrayFillCall.getParameters();
        // Start index and count must be number literals or plain variables, because the fix copies
        // their text into the loop header. The fill value (third argument) can be any expression,
        // since the fix extracts it into a variable when needed.
        if (arguments.length != 3
            || !PhpPsiUtil.isOfType(arguments[0], PhpElementTypes.NUMBER, PhpStubElementTypes.VARIABLE) ||
            !PhpPsiUtil.isOfType(arguments[1], PhpElementTypes.NUMBER, PhpStubElementTypes.VARIABLE)) {
          return;
        }
        // The problem is attached to the call's first child rather than the whole call, together
        // with the single shared fix instance.
        holder
          .registerProblem(arrayFillCall.getFirstChild(), PhpBundle.message("inspection.arrayfill.can.be.converted.to.loop"),
                           PhpConvertArrayFillToLoopQuickFix.INSTANCE);
      }
    };
  }

  /**
   * Builds the source of a for loop that fills resultArrayName from arguments[0] up to
   * arguments[0]+arguments[1]. With two literals the bound is computed here: array_fill(5, 3, 'a')
   * with names x and i gives for ($i = 5; $i < 8; $i++) {$x[$i]='a';}. If either argument starts
   * with $, the bound stays symbolic, e.g. $s+3. A non-null pushedValue replaces the third
   * argument's text as the stored value. Returns null unless there are exactly three arguments, or
   * when Integer.parseInt rejects a literal, such as a float, a hex literal or a value outside int
   * range.
   */
  public static @Nullable String getForStatementTemplate(@NotNull String resultArrayName,
                                                         @NotNull String iteratorName,
                                                         PsiElement @NotNull [] arguments,
                                                         @Nullable PsiElement pushedValue) {
    if (arguments.length != 3) {
      return null;
    }
    try {
      String initialValue = arguments[0].getText();
      String limitValue = arguments[1].getText();
      String conditionalValue = !initialValue.startsWith("$") && !limitValue.startsWith("$")
                                ? String.valueOf(Integer.parseInt(initialValue) + Integer.parseInt(limitValue))
                                : initialValue + "+" + limitValue;
      return String.format("for ($%s = %s; $%s < %s; $%s++) {$%s[$%s]=%s;}",
                           iteratorName, initialValue, iteratorName, conditionalValue, iteratorName, resultArrayName,
                           iteratorName, pushedValue != null ? pushedValue.getText() : arguments[2].getText());
    }
    catch (NumberFormatException exception) {
      return null;
    }
  }

  /**
   * Quick fix that replaces an array_fill call with an equivalent loop; the visitor uses one
   * shared stateless INSTANCE.
   */
  private static class PhpConvertArrayFillToLoopQuickFix extends PsiUpdateModCommandQuickFix {

    private @Nls static String getTextName() {
      return PhpBundle.message("quickfix.convert.arrayfill.to.loop");
    }

    private final static PhpConvertArrayFillToLoopQuickFix INSTANCE = new PhpConvertArrayFillToLoopQuickFix();

    @Override
    public @Nls @NotNull String getFamilyName() {
      return getTextName();
    }

    /**
     * Candidate iterator names, one letter each, starting at i and wrapping round the alphabet to
     * h; they are passed to generateName together with the names already taken.
     */
    private final static String[] ITERATOR_NAMES = "ijklmnopqrstuvwxyzabcdefgh".split("");

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The problem is registered on the call's first child, so the call is found by walking up to
      // the nearest FunctionReference, starting from the element itself.
      FunctionReference arrayFillCall = PhpPsiUtil.getParentOfClass(element, false, FunctionReference.class);
      if (arrayFillCall == null) {
        return;
      }
      // Names of the variable declarations collected for the call count as taken, so the generated
      // names avoid existing variables.
      Set<String> occupiedNames = StreamEx.of(VariableImpl.collectDeclarations(arrayFillCall, false, null))
        .map(PhpNamedElement::getName).toSet();
      String resultArrayName = PhpConvertArrayFilterToLoopQuickFix.generateName(
        ContainerUtil.getFirstItem(PhpNameSuggestionUtil.nameByReference(arrayFillCall, PhpNameStyle.DECAPITALIZE), "x"), occupiedNames);
      // The array name is reserved before the iterator is chosen, so the iterator name is picked
      // with the array name already counted as taken.
      occupiedNames.add(resultArrayName);
      String iteratorName = PhpConvertArrayFilterToLoopQuickFix.generateName("i", occupiedNames, ITERATOR_NAMES);
      PsiElement[] arguments = arrayFillCall.getParameters();
      // If the fill value is not a scalar or variable, it gets its own assignment statement, and
      // the loop stores that new variable instead of evaluating the expression again on each pass.
      PsiElement extractedVariableAssignment = extractVariableIfRequired(project,  arguments[2], occupiedNames);
      // The variable in the extracted assignment becomes the pushed value; with no extraction, the
      // template falls back to the third argument's text.
      String template =
        getForStatementTemplate(resultArrayName, iteratorName, arguments, PsiTreeUtil.findChildOfType(extractedVariableAssignment, Variable.class));
      // A null template, for example from a non-int numeric literal, leaves the code unchanged.
      if (template == null) {
        return;
      }
      // When a value was extracted, its assignment statement is also passed to the helper along
      // with the loop.
      if (extractedVariableAssignment != null) {
        PhpConvertArrayFilterToLoopQuickFix.replaceCallWithStatement(project, arrayFillCall, resultArrayName,
                                                                     PhpPsiElementFactory.createFromText(project, For.class, template),
                                                                     extractedVariableAssignment);
      }
      else {
        PhpConvertArrayFilterToLoopQuickFix.replaceCallWithStatement(project, arrayFillCall, resultArrayName,
                                                                     PhpPsiElementFactory.createFromText(project, For.class, template));
      }
    }

    /**
     * Returns null when isScalarOrVariable (from the reverse array_fill inspection, called with 0)
     * accepts the argument, so it can be repeated in the loop body unchanged. Otherwise it builds
     * a detached statement $name = <expression>; using a name suggested from the argument's
     * position, with x as fallback, made distinct from occupiedNames.
     */
    public @Nullable Statement extractVariableIfRequired(@NotNull Project project, PsiElement argument, Set<String> occupiedNames) {
      boolean scalarOrVariable =
        PhpLoopCanBeConvertedToArrayFillInspection.isScalarOrVariable(ObjectUtils.tryCast(argument, PhpPsiElement.class), 0);
      if (scalarOrVariable) {
        return null;
      }
      String name = PhpConvertArrayFilterToLoopQuickFix.generateName(ContainerUtil.getFirstItem(PhpNameSuggestionUtil.variableNameByPlace(argument), "x"),
                                                                     occupiedNames);
      return PhpPsiElementFactory.createStatement(project, "$" + name + " = " + argument.getText() + ";");
    }
  }
}
