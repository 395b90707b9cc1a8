/*
 * Flags PHP 8 `preg_match` calls that pass exactly two arguments with a literal pattern made only
 * of plain characters, optionally anchored by `^` at the start or `$` at the end, and whose result
 * is only used as a boolean. For each call the visitor checks the literal, then the boolean use,
 * then the structure of the injected regexp. A descriptor picks `str_starts_with`, `str_contains`
 * or `str_ends_with` and knows how many characters to strip from the literal's value. The quick
 * fix uses that descriptor to rebuild the call text with the subject first and the extracted
 * needle second.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UnfairTextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.classes.PhpNamedArgumentsWithChangedOrderInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpConditionAlreadyCheckedInspection;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitReplaceAssertMethodReferenceQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.List;

import org.intellij.lang.regexp.RegExpFile;
import org.intellij.lang.regexp.RegExpTT;
import org.intellij.lang.regexp.psi.RegExpAtom;
import org.intellij.lang.regexp.psi.RegExpBoundary;
import org.intellij.lang.regexp.psi.RegExpBranch;
import org.intellij.lang.regexp.psi.RegExpChar;
import org.intellij.lang.regexp.psi.RegExpPattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPregMatchWithoutEffectiveRegexpInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // Null unless this is a global `preg_match` call with two arguments whose pattern argument
        // is a string literal.
        StringLiteralExpression pattern = getPregMatchPatternWithoutMatches(reference);
        if (pattern == null) return;

        // An interpolated variable means the pattern text is not fixed, so no constant needle can
        // be extracted.
        if (PsiTreeUtil.findChildOfType(pattern, Variable.class) != null) {
          // Too complex case for this inspection, bail out
          return;
        }

        if (!resultIsUsedAsBoolean(reference)) {
          // The result is used as some integer/array value
          return;
        }
        // Null when the regexp injection is missing, carries modifiers, or is not a single pattern
        // with a single branch.
        RegExpBranch branch = getBranch(pattern);
        if (branch == null) return;
        PhpRegExpConversionDescriptor descriptor = getConversionDescriptor(branch);

        if (descriptor != null) {
          ASTNode nameNode = reference.getNameNode();
          // The problem is only registered when the call has a name node.
          if (nameNode == null) return;
          holder.problem(reference, PhpBundle.message("inspection.message.can.be.replaced.with.str.function", descriptor.myFunctionName))
            .fix(new PhpReplaceWithStrContainsQuickFix(reference, descriptor))
            .register();
        }
      }
    };
  }

  /**
   * The injection range must equal the literal's value minus one character at each end. For
   * `'/abc/'` both are `abc`. For `'/abc/i'` the shrunk value is `abc/`, which differs from the
   * injected `abc`, so patterns with trailing modifiers are rejected.
   */
  public static @Nullable RegExpBranch getBranch(@NotNull StringLiteralExpression pattern) {
    Pair<PsiElement, TextRange> injectionInfo =
      ContainerUtil.getOnlyItem(InjectedLanguageManager.getInstance(pattern.getProject()).getInjectedPsiFiles(pattern));

    RegExpFile injectedRegexpFile = injectionInfo != null ? ObjectUtils.tryCast(injectionInfo.getFirst(), RegExpFile.class) : null;
    if (injectedRegexpFile == null || !isInjectedInWholeLiteralWithoutOptions(injectionInfo, pattern)) return null;
    // Alternation such as `a|b` gives the pattern more than one child, so `getOnlyChildOfType`
    // returns null and no branch is produced.
    RegExpPattern child = getOnlyChildOfType(injectedRegexpFile, RegExpPattern.class);
    if (child == null) return null;
    return getOnlyChildOfType(child, RegExpBranch.class);
  }

  public static boolean resultIsUsedAsBoolean(FunctionReference reference) {
    // Either the call itself sits in a boolean context, or it is assigned to a variable whose
    // later reads all do.
    return isUsedAsBoolean(reference) || isAssignedToVarThatAlwaysUsedAsBoolean(reference);
  }

  public static boolean isUsedAsBoolean(PsiElement element) {
    // Any one of the three contexts is enough: a return from a function typed to include bool, a
    // boolean usage context, or an argument to a bool-accepting parameter.
    return isReturningFromBooleanFunction(element) ||
           PhpBooleanUsageVisitor.isInBooleanUsageContext(element) ||
           isPassedAsBooleanArgument(element);
  }

  private static boolean isAssignedToVarThatAlwaysUsedAsBoolean(FunctionReference reference) {
    AssignmentExpression assignmentExpression = ObjectUtils.tryCast(reference.getParent(), AssignmentExpression.class);
    if (assignmentExpression == null) return false;
    Variable variable = ObjectUtils.tryCast(assignmentExpression.getVariable(), Variable.class);
    if (variable == null) return false;
    // The access instruction for the assigned variable is the point from which the control-flow
    // successors are walked.
    PhpInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (instruction == null) return false;
    // Starts true, so an assignment that is never read afterwards still counts as boolean use.
    Ref<Boolean> variableAlwaysUsedAsBoolean = Ref.create(true);
    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        PsiElement anchor = instruction.getAnchor();
        // Accesses to other variables are skipped and the walk continues.
        if (!PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variable.getName())) return true;
        if (instruction.getAccess().isWrite() ||
            instruction.getAccess().isWriteRef() ||
            instruction.getAccess().isUnset()) {
          // Stopping here leaves the flag unchanged, because reads after a reassignment or unset
          // see a different value.
          return false; //variable gets reassigned or unset
        }
        // A single non-boolean read on any path makes the whole result non-boolean, and the walk
        // stops there.
        if (!isUsedAsBoolean(anchor)) {
          variableAlwaysUsedAsBoolean.set(false);
          return false; //split here, can stop
        }
        return true;
      }
    });

    return variableAlwaysUsedAsBoolean.get();
  }

  private static boolean isPassedAsBooleanArgument(PsiElement pregMatchInvocation) {
    FunctionReference parentFunctionReference = PhpPsiUtil.getParentOfClass(pregMatchInvocation, FunctionReference.class);
    if (parentFunctionReference == null) return false;
    // For a named argument, the parameter is matched by name. Otherwise its position is used.
    PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(pregMatchInvocation);
    if (nameIdentifier != null) {
      // Every function the call strictly resolves to must accept bool for that name.
      return ContainerUtil.all(parentFunctionReference.multiResolveStrict(Function.class), function -> acceptsBooleanAsNamedArgument(function, nameIdentifier.getText()));
    }
    int index = PhpCodeInsightUtil.getParameterIndex(pregMatchInvocation);
    // -1 means the argument position could not be determined.
    if (index == -1) return false;
    return ContainerUtil.all(parentFunctionReference.multiResolveStrict(Function.class), function -> acceptsBooleanAtPosition(function, index));
  }

  private static boolean acceptsBooleanAsNamedArgument(Function function, String name) {
    Parameter param = PhpConditionAlreadyCheckedInspection.findParameterByName(function, name);
    if (param == null) return false;
    // Declared and doc types are merged, and an intersection is enough. A parameter typed
    // `int|bool` qualifies.
    return PhpType.intersects(PhpType.BOOLEAN, new PhpType().add(param.getDeclaredType()).add(param.getDocType()));
  }

  private static boolean acceptsBooleanAtPosition(Function function, int index) {
    Parameter[] parameters = function.getParameters();
    // When the argument index lies past the declared parameters, there is no type to check, so the
    // answer is false.
    if (parameters.length <= index) return false;
    return PhpType.intersects(PhpType.BOOLEAN, new PhpType().add(parameters[index].getDeclaredType()).add(parameters[index].getDocType()));
  }

  private static boolean isReturningFromBooleanFunction(PsiElement reference) {
    // Only a direct `return preg_match(...)` counts. The enclosing function's declared or doc
    // return type must include bool.
    if (!(reference.getParent() instanceof PhpReturn)) return false;
    Function parentFunction = PhpPsiUtil.getParentOfClass(reference, Function.class);
    if (parentFunction == null) return false;
    return PhpType.intersects(PhpType.BOOLEAN, new PhpType().add(parentFunction.getDeclaredType()).add(parentFunction.getDocType()));
  }

  /**
   * Pairs a replacement function name with how the needle is cut out of the literal's value range,
   * which still includes the delimiters and anchors.
   */
  private abstract static class PhpRegExpConversionDescriptor {
    static final PhpRegExpConversionDescriptor STR_STARTS_WITH = new PhpRegExpConversionDescriptor("str_starts_with") {

      @Override
      protected TextRange getValueRangeToExtract(TextRange patternValueRange) {
        // For `'/^abc/'` the value is `/^abc/`. Start+2 skips `/^` and end-1 skips the closing
        // `/`, leaving `abc`.
        return new UnfairTextRange(patternValueRange.getStartOffset() + 2, patternValueRange.getEndOffset() - 1);
      }
    };
    private static final PhpRegExpConversionDescriptor STR_CONTAINS = new PhpRegExpConversionDescriptor("str_contains") {
      @Override
      protected TextRange getValueRangeToExtract(TextRange patternValueRange) {
        // For `'/abc/'` one character is dropped from each end, leaving `abc`.
        return new UnfairTextRange(patternValueRange.getStartOffset() + 1, patternValueRange.getEndOffset() - 1);
      }
    };
    private static final PhpRegExpConversionDescriptor STR_ENDS_WITH = new PhpRegExpConversionDescriptor("str_ends_with") {
      @Override
      protected TextRange getValueRangeToExtract(TextRange patternValueRange) {
        // For `'/abc$/'` start+1 skips `/` and end-2 skips `$/`, leaving `abc`.
        return new UnfairTextRange(patternValueRange.getStartOffset() + 1, patternValueRange.getEndOffset() - 2);
      }
    };

    /**
     * Used both in the messages and as the name of the generated call.
     */
    private final String myFunctionName;

    private PhpRegExpConversionDescriptor(String functionName) {
      myFunctionName = functionName;
    }

    protected abstract TextRange getValueRangeToExtract(TextRange patternValueRange);
  }

  /**
   * The checks run in a fixed order: start anchor, then all plain characters, then end anchor. A
   * lone `^` or `$` fails the size>1 check. For `/^ab/` the atoms are a boundary, `a` and `b`,
   * which gives starts-with.
   */
  private static @Nullable PhpRegExpConversionDescriptor getConversionDescriptor(RegExpBranch branch) {
    List<RegExpAtom> atoms = Arrays.asList(branch.getAtoms());
    if (atoms.size() > 1 &&
        isLineStart(atoms.get(0)) &&
        atoms.stream().skip(1).allMatch(PhpPregMatchWithoutEffectiveRegexpInspection::isSimpleCharacter)) {
      return PhpRegExpConversionDescriptor.STR_STARTS_WITH;
    }
    if (ContainerUtil.and(atoms, atom -> isSimpleCharacter(atom))) {
      return PhpRegExpConversionDescriptor.STR_CONTAINS;
    }
    if (atoms.size() > 1 &&
        isLineEnd(atoms.get(atoms.size() - 1)) &&
        atoms.stream().limit(atoms.size() - 1).allMatch(PhpPregMatchWithoutEffectiveRegexpInspection::isSimpleCharacter)) {
      return PhpRegExpConversionDescriptor.STR_ENDS_WITH;
    }
    return null;
  }

  public static boolean isLineStart(RegExpAtom atom) {
    return atom instanceof RegExpBoundary && ((RegExpBoundary)atom).getType() == RegExpBoundary.Type.LINE_START;
  }

  public static boolean isLineEnd(RegExpAtom atom) {
    return atom instanceof RegExpBoundary && ((RegExpBoundary)atom).getType() == RegExpBoundary.Type.LINE_END;
  }

  /**
   * Exactly two arguments means no matches array, flags or offset. The pattern is looked up by the
   * name `pattern` or at position 0, so named arguments are handled.
   */
  public static @Nullable StringLiteralExpression getPregMatchPatternWithoutMatches(@NotNull FunctionReference reference) {
    if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "preg_match")) {
      return null;
    }
    PsiElement[] parameters = reference.getParameters();
    ParameterList parameterList = reference.getParameterList();
    if (parameterList == null || parameters.length != 2) {
      return null;
    }

    return ObjectUtils.tryCast(parameterList.getParameter("pattern", 0), StringLiteralExpression.class);
  }

  static boolean isSimpleCharacter(RegExpAtom atom) {
    // Only atoms whose first token is a plain `CHARACTER` count, so other character token kinds do
    // not qualify.
    return atom instanceof RegExpChar &&
           PhpPsiUtil.isOfType(atom.getNode().getFirstChildNode(), RegExpTT.CHARACTER);
  }

  /**
   * Requires exactly one child, of the given class, covering the parent's whole text range. Extra
   * siblings or surrounding text make it return null.
   */
  public static @Nullable <T extends PsiElement> T getOnlyChildOfType(PsiElement parent, Class<T> clazz) {
    PsiElement[] children = parent.getChildren();
    if (children.length != 1 ||
        !clazz.isInstance(children[0]) ||
        !children[0].getTextRange().equals(parent.getTextRange())) return null;
    //noinspection unchecked
    return (T) clazz.cast(children[0]);
  }

  private static boolean isInjectedInWholeLiteralWithoutOptions(Pair<PsiElement, TextRange> injectedLanguage,
    StringLiteralExpression pattern) {
    return injectedLanguage.getSecond().equals(getRegexpPatternRange(pattern));
  }

  private static @NotNull UnfairTextRange getRegexpPatternRange(StringLiteralExpression pattern) {
    TextRange valueRange = pattern.getValueRange();
    // Drops the first and last character of the literal's value, the regexp delimiters, giving the
    // range the injection should cover.
    return new UnfairTextRange(valueRange.getStartOffset() + 1, valueRange.getEndOffset() - 1);
  }

  /**
   * Rewrites the `preg_match` call into the descriptor's `str_*` call. The rebuilt literal keeps
   * the original quote characters.
   */
  private static class PhpReplaceWithStrContainsQuickFix extends PsiUpdateModCommandAction<FunctionReference> {
    private final PhpRegExpConversionDescriptor myDescriptor;

    private PhpReplaceWithStrContainsQuickFix(FunctionReference reference, PhpRegExpConversionDescriptor descriptor) {
      super(reference);
      myDescriptor = descriptor;
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull FunctionReference arraySearchCall, @NotNull ModPsiUpdater updater) {
      ParameterList parameterList = arraySearchCall.getParameterList();
      if (parameterList == null) return;
      Project project = context.project();
      // Sorting named arguments into order and then dropping their names makes index 0 the pattern
      // and index 1 the subject. For example, `preg_match(subject: $s, pattern: '/a/')` becomes
      // positional.
      PhpNamedArgumentsWithChangedOrderInspection.sortNamedArguments(project, parameterList);
      PhpUnitReplaceAssertMethodReferenceQuickFix.dropNameIdentifiers(parameterList);
      PsiElement parameter = parameterList.getParameter(1);
      if (parameter == null) return;

      // The arguments are swapped to match the `str_*` signature: `preg_match('/^ab/', $s)`
      // becomes `str_starts_with($s, 'ab')`.
      String functionReferenceText = String.format("%s(%s, %s)", myDescriptor.myFunctionName, parameter.getText(),
                                                   composeStringWithoutRegexpBoundaries(ObjectUtils.tryCast(parameterList.getParameter(0), StringLiteralExpression.class)));

      // The whole call expression is replaced, so surrounding boolean contexts keep working with
      // the bool result.
      arraySearchCall.replace(PhpPsiElementFactory.createFunctionReference(project, functionReferenceText));
    }

    private String composeStringWithoutRegexpBoundaries(@Nullable StringLiteralExpression parameter) {
      assert parameter != null;
      // The value range is relative to the literal's own text, so the range is applied to
      // `getText()` rather than to file offsets.
      TextRange range = myDescriptor.getValueRangeToExtract(parameter.getValueRange());

      // The first and last children are the literal's quote tokens, so the needle keeps the
      // original quoting style.
      return parameter.getFirstChild().getText() + range.substring(parameter.getText()) + parameter.getLastChild().getText();
    }

    @Override
    public @NotNull String getFamilyName() {
      // The family name includes the target function, so each of the three fixes is reported
      // separately.
      return PhpBundle.message("intention.family.name.replace.with.str.function.call", myDescriptor.myFunctionName);
    }
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // `str_contains`, `str_starts_with` and `str_ends_with` exist only from PHP 8.0, so the
    // inspection is limited to that level.
    return PhpLanguageLevel.PHP800;
  }
}
