/*
 * Infers the lowest PHP language level that the version checks on the control-flow paths reaching
 * a PSI element guarantee. getCurrentLanguageLevelFromDFAConditions finds the element's
 * instruction in its scope's control flow and walks the predecessors with this processor, ignoring
 * back edges. The nested analyzer turns conditions such as PHP_VERSION_ID >= 80000,
 * PHP_MAJOR_VERSION > 7 or version_compare(PHP_VERSION, '8.1', '>=') into variable states that
 * hold a level. Where paths join, the lower level wins; a conjunction known to be true keeps the
 * higher one.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ComparatorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpRangeCheckDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.dfa.PhpArrayEmptinessConditionDfaAnalyzer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.List;
import java.util.function.Predicate;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLanguageLevelDfaProcessor extends PhpDfaBasedAnalyzerProcessor<PhpLanguageLevelDfaProcessor.PhpLanguageLevelState,
  PhpLanguageLevelDfaProcessor.PhpLanguageLevelVariableState> {

  /**
   * Signature key of the PHP_VERSION constant, used as the variable name of every state built
   * directly from a level.
   */
  @NotNull
  private static final String NAME = PhpTypeSignatureKey.CONSTANT.sign("PHP_VERSION");

  public PhpLanguageLevelDfaProcessor(@Nullable CharSequence name, @Nullable PsiElement anchor) {
    super(name, anchor);
  }

  @NotNull
  @Override
  protected PhpLanguageLevelState getUnknown() {
    return PhpLanguageLevelState.UNKNOWN;
  }

  /**
   * UNKNOWN and EMPTY hold the same level, so only the reference comparison tells them apart.
   */
  @Override
  public boolean isUnknown(@NotNull PhpVariableDfaState<PhpLanguageLevelState> state) {
    return state.getState() == PhpLanguageLevelState.UNKNOWN;
  }

  @Override
  @NotNull
  public PhpConditionDFAnalyzer<PhpLanguageLevelVariableState> createAnalyzer() {
    return new PhpLanguageLevelDfaAnalyzer();
  }

  /**
   * Where two paths join, only the lower of the two levels holds on both, so the minimum is kept.
   */
  @Override
  protected PhpLanguageLevelState createAmbiguousState(PhpLanguageLevelState d1, PhpLanguageLevelState d2) {
    return new PhpLanguageLevelState(ComparatorUtil.min(d1.myLanguageLevel, d2.myLanguageLevel));
  }

  @Override
  @NotNull
  protected PhpVariableDfaState<PhpLanguageLevelState> getEmpty() {
    return new PhpLanguageLevelVariableState("", PhpLanguageLevelState.EMPTY);
  }

  /**
   * Returns null when there is no scope holder, when no ancestor maps to a control-flow
   * instruction, or when the walk yields no state.
   */
  @Nullable
  public static PhpLanguageLevel getCurrentLanguageLevelFromDFAConditions(@NotNull PsiElement element) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(element.getParent());

    if (scopeHolder == null) {
      return null;
    }

    PhpControlFlow flow = scopeHolder.getControlFlow();

    PhpInstruction instruction = null;

    // Climbs from the element through its ancestors until one of them has an instruction in the
    // flow; the last element tried becomes the anchor of the analysis.
    while (element.getParent() != null) {
      instruction = flow.getInstruction(element, PhpInstruction.class);

      if (instruction != null) {
        break;
      }
      element = element.getParent();
    }

    if (instruction == null) {
      return null;
    }

    PhpLanguageLevelDfaProcessor analyzer = new PhpLanguageLevelDfaProcessor(NAME, element);
    // Walks backwards from the instruction; skipping back edges keeps loops from feeding a state
    // back into itself.
    PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(instruction, false, analyzer);

    PhpVariableDfaStateWithInstruction<PhpLanguageLevelDfaProcessor.PhpLanguageLevelState> state = analyzer.getState();
    return state != null ? state.getState().myLanguageLevel : null;
  }

  /**
   * Keeps its own copy of the name so that copy() can rebuild a state under the same variable
   * name.
   */
  public static class PhpLanguageLevelVariableState extends PhpVariableDfaState<PhpLanguageLevelState> {
    private String myName;

    public PhpLanguageLevelVariableState(String name, PhpLanguageLevelState state) {
      super(name, state);
      myName = name;
    }

    /**
     * Wraps a level under the PHP_VERSION signature name, which is how the analyzer reports every
     * level it derives.
     */
    public PhpLanguageLevelVariableState(@NotNull PhpLanguageLevel state) {
      this(NAME, new PhpLanguageLevelState(state));
    }

    @Override
    public PhpVariableDfaState<PhpLanguageLevelState> copy(PhpLanguageLevelState state) {
      return new PhpLanguageLevelVariableState(myName, state);
    }
  }

  /**
   * Maps single version conditions to states, and combines the states of && and || operands with
   * merge().
   */
  private static class PhpLanguageLevelDfaAnalyzer extends PhpConditionDFAnalyzer<PhpLanguageLevelVariableState> {

    /**
     * When the conjunction is true, both operands hold, so merge() takes the higher level; when it
     * is false, only the lower one is known.
     */
    @Override
    @NotNull
    public PhpLanguageLevelVariableState and(@NotNull PhpLanguageLevelVariableState leftOperand,
                                             @NotNull PhpLanguageLevelVariableState rightOperand,
                                             boolean conditionResult) {
      return merge(leftOperand, rightOperand, conditionResult);
    }

    /**
     * A false disjunction means both operands are false, so the flag is negated to get the higher
     * level; a true one keeps only the lower.
     */
    @Override
    @NotNull
    public PhpLanguageLevelVariableState or(@NotNull PhpLanguageLevelVariableState leftOperand,
                                            @NotNull PhpLanguageLevelVariableState rightOperand,
                                            boolean conditionResult) {
      return merge(leftOperand, rightOperand, !conditionResult);
    }

    @Override
    public PhpLanguageLevelVariableState getEmpty() {
      return new PhpLanguageLevelVariableState("", PhpLanguageLevelState.EMPTY);
    }

    /**
     * Returns a fresh state with the maximum of both levels when result is true, otherwise with
     * the minimum; the operand names are dropped in favour of the PHP_VERSION name.
     */
    private static PhpLanguageLevelVariableState merge(PhpLanguageLevelVariableState left,
                                                       PhpLanguageLevelVariableState right,
                                                       boolean result) {
      if (result) {
        return new PhpLanguageLevelVariableState(ComparatorUtil.max(left.getState().myLanguageLevel, right.getState().myLanguageLevel));
      }
      return new PhpLanguageLevelVariableState(ComparatorUtil.min(left.getState().myLanguageLevel, right.getState().myLanguageLevel));
    }

    @Override
    @NotNull
    public PhpLanguageLevelVariableState performDFA(@Nullable PsiElement condition, boolean result) {
      // Only range and equality comparisons are handled; instanceof is excluded even though it
      // belongs to the equality token set. Anything not recognised here falls back to the
      // superclass.
      if (condition instanceof BinaryExpression) {
        final IElementType operationType = ((BinaryExpression)condition).getOperationType();
        if (ContainerUtil.exists(PhpRangeCheckDfaBasedTypeState.Operand.values(), operand -> operand.myTokenType == operationType) ||
            PhpTokenTypes.tsCOMPARE_EQUALITY_OPS.contains(operationType) && operationType != PhpTokenTypes.kwINSTANCEOF) {
          final PsiElement left = ((BinaryExpression)condition).getLeftOperand();
          final PsiElement right = ((BinaryExpression)condition).getRightOperand();

          PhpLanguageLevelVariableState level = tryFindLanguageLevel(result, operationType, left, right, PhpLanguageLevelDfaAnalyzer::isLanguageVersionConstant);
          if (level != null) {
            return level;
          }
        }
      }
      else if (condition instanceof FunctionReference &&
               PhpCodeInsightUtil.isGlobalFunctionCallWithName((FunctionReference)condition, "version_compare")) {
        // Looks up the arguments by name or by position, so both named and positional calls are
        // matched.
        PsiElement version1 = ((FunctionReference)condition).getParameter("version1", 0);
        PsiElement version2 = ((FunctionReference)condition).getParameter("version2", 1);
        PsiElement operator = ((FunctionReference)condition).getParameter("operator", 2);
        // A missing or unrecognised operator argument yields null, which skips to the superclass
        // handling.
        IElementType operationType = findOperator(operator);

        if (operationType != null) {
          PhpLanguageLevelVariableState level = tryFindLanguageLevel(result, operationType, version1, version2, PhpLanguageLevelDfaAnalyzer::isPhpVersion);
          if (level != null) {
            return level;
          }
        }
      }
      return super.performDFA(condition, result);
    }

    /**
     * Only the symbolic operator spellings are mapped; "=" and "==" both mean equality, and any
     * other text yields null.
     */
    @Nullable
    private static IElementType findOperator(PsiElement element) {
      if (element instanceof StringLiteralExpression) {
        switch (((StringLiteralExpression)element).getContents()) {
          case ">":
            return PhpTokenTypes.opGREATER;
          case ">=":
            return PhpTokenTypes.opGREATER_OR_EQUAL;
          case "<=":
            return PhpTokenTypes.opLESS_OR_EQUAL;
          case "<":
            return PhpTokenTypes.opLESS;
          case "==":
          case "=":
            return PhpTokenTypes.opEQUAL;
          case "!=":
            return PhpTokenTypes.opNOT_EQUAL;
        }
      }
      return null;
    }

    /**
     * Matches a global phpversion() call with no first argument, or a PHP_VERSION constant
     * reference.
     */
    private static boolean isPhpVersion(PsiElement element) {
      return element instanceof FunctionReference && ((FunctionReference)element).getParameter(0) == null &&
             PhpCodeInsightUtil.isGlobalFunctionCallWithName((FunctionReference)element, "phpversion") ||
             element instanceof ConstantReference && PhpLangUtil.equalsConstantNames(((ConstantReference)element).getName(), "PHP_VERSION");
    }

    /**
     * Checks the right operand first; a version element on the right has the operator mirrored, so
     * 80000 < PHP_VERSION_ID is read as PHP_VERSION_ID > 80000. Returns null if neither side
     * matches or no level can be derived.
     */
    @Nullable
    private static PhpLanguageLevelVariableState tryFindLanguageLevel(boolean result, IElementType operationType, PsiElement left,
                                                                      PsiElement right, Predicate<PsiElement> languageElementPredicate) {
      PhpLanguageLevel level;
      if (languageElementPredicate.test(right)) {
        level = findLevel(right, left, PhpPreviousDfaBaseStateConditionDFAnalyzer.invertNonSymmetricOperands(operationType), result);
      }
      else if (languageElementPredicate.test(left)) {
        level = findLevel(left, right, operationType, result);
      }
      else {
        return null;
      }
      if (level != null) {
        return new PhpLanguageLevelVariableState(level);
      }
      return null;
    }

    @Nullable
    private static PhpLanguageLevel findLevel(PsiElement languageLevelConstant,
                                              PsiElement oppositeOperand,
                                              IElementType operationType,
                                              boolean result) {
      String version = null;
      PhpRangeCheckDfaBasedTypeState.Operand operand = null;
      // A string literal such as '8.1' has its dots replaced by "0", giving "801"; getLevel then
      // reads 8 as the major version and "01" as the minor. An integer operand such as 80100 is
      // turned into the digits "80100" in the same layout.
      if (oppositeOperand instanceof StringLiteralExpression) {
        operand = PhpRangeCheckDfaBasedTypeState.normalizeOperand(operationType, result);
        version = StringUtil.replace(((StringLiteralExpression)oppositeOperand).getContents(), ".", "0");
      }
      else {
        // Non-literal operands go through the range-check state, which must resolve to an integer
        // for a version to be taken.
        PhpRangeCheckDfaBasedTypeState delegateState = PhpRangeCheckDfaBasedTypeState.tryToCreate(oppositeOperand, operationType, result, true);
        if (delegateState instanceof PhpRangeCheckDfaBasedTypeState.PhpIntRangeCheckDfaBasedTypeState) {
          version = String.valueOf(((PhpRangeCheckDfaBasedTypeState.PhpIntRangeCheckDfaBasedTypeState)delegateState).getValue());
          operand = delegateState.getOperand();
        }
      }

      if (version != null) {
        // The operator is inverted when the condition is false, so a false != counts as equality.
        IElementType normalized = !result ? PhpArrayEmptinessConditionDfaAnalyzer.invert(operationType) : operationType;
        // Only lower bounds (> and >=) and equality give a guaranteed minimum level; upper bounds
        // yield null.
        if (operand == PhpRangeCheckDfaBasedTypeState.Operand.GREATER || operand == PhpRangeCheckDfaBasedTypeState.Operand.GREATER_EQ ||
            normalized == PhpTokenTypes.opEQUAL ||
            normalized == PhpTokenTypes.opIDENTICAL) {
          return getLevel(version, operand, isMajorVersionConstant(languageLevelConstant));
        }
      }
      return null;
    }

    /**
     * Example: "80100" with PHP_VERSION_ID gives major 8 and minor 1; with the operand GREATER,
     * the level after the first one at or above 8.1 is returned. A version above every known level
     * maps to the last enum constant.
     */
    @Nullable
    private static PhpLanguageLevel getLevel(String version, @Nullable PhpRangeCheckDfaBasedTypeState.Operand operand, boolean isMajorVersionConstant) {
      if (version.isEmpty()) {
        return null;
      }
      int majorVersion = Integer.parseInt(version.substring(0, 1));
      int minorVersion = 0;
      // PHP_MAJOR_VERSION values carry no minor part, so the minor stays 0; strings shorter than
      // three characters also keep minor 0.
      if (!isMajorVersionConstant && version.length() >= 3) {
        minorVersion = Integer.parseInt(version.substring(1, 3));
      }
      PhpLanguageLevel level = findLevel(majorVersion, minorVersion);
      if (level == null) {
        return ArrayUtil.getLastElement(PhpLanguageLevel.values());
      }
      else if (operand == PhpRangeCheckDfaBasedTypeState.Operand.GREATER) {
        // For PHP_MAJOR_VERSION > 7, the result is the first level at or above 8.0; for the other
        // constants, it is the enum constant after the matched level.
        return isMajorVersionConstant ? findLevel(majorVersion + 1, minorVersion) : getNextLevel(level);
      }
      return level;
    }

    /**
     * True for PHP_VERSION_ID or PHP_MAJOR_VERSION references, which are compared against integers
     * or strings; PHP_VERSION itself is only matched inside version_compare.
     */
    private static boolean isLanguageVersionConstant(PsiElement left) {
      return left instanceof ConstantReference && PhpLangUtil.equalsConstantNames(((ConstantReference)left).getName(), "PHP_VERSION_ID") ||
             isMajorVersionConstant(left);
    }

    /**
     * Returns the first enum constant, in declaration order, whose version is at or above the
     * requested major.minor, or null if none is.
     */
    private static PhpLanguageLevel findLevel(int majorVersion, int minorVersion) {
      return ContainerUtil.find(PhpLanguageLevel.values(), v -> atLeastVersionToFind(majorVersion, minorVersion, v));
    }

    /**
     * Parses the major and minor parts of the level's dotted version string and compares the major
     * first; the minor only decides when the majors are equal.
     */
    private static boolean atLeastVersionToFind(int findMajorVersion, int findMinorVersion, PhpLanguageLevel v) {
      List<String> split = StringUtil.split(v.getVersionString(), ".");
      int myMajorVersion = Integer.parseInt(split.get(0));
      int myMinorVersion = Integer.parseInt(split.get(1));
      return myMajorVersion > findMajorVersion || (myMajorVersion == findMajorVersion && myMinorVersion >= findMinorVersion);
    }

    private static PhpLanguageLevel getNextLevel(@NotNull PhpLanguageLevel level) {
      return getNextLevel(level, StreamEx.of(PhpLanguageLevel.values()));
    }

    /**
     * Returns the first constant after the given one in enum order, or the given level itself when
     * it is already the last.
     */
    private static PhpLanguageLevel getNextLevel(@NotNull PhpLanguageLevel level, StreamEx<PhpLanguageLevel> levels) {
      return levels.findFirst(v -> v.compareTo(level) > 0).orElse(level);
    }
  }

  private static boolean isMajorVersionConstant(PsiElement left) {
    return left instanceof ConstantReference && PhpLangUtil.equalsConstantNames(((ConstantReference)left).getName(), "PHP_MAJOR_VERSION");
  }

  /**
   * Immutable holder of a single language level; the private constructor keeps the UNKNOWN and
   * EMPTY instances unique.
   */
  public static class PhpLanguageLevelState {
    /**
     * Both sentinels use DEFAULT as their level, so reading myLanguageLevel cannot tell them
     * apart.
     */
    private static final PhpLanguageLevelState UNKNOWN = new PhpLanguageLevelState(PhpLanguageLevel.DEFAULT);
    private static final PhpLanguageLevelState EMPTY = new PhpLanguageLevelState(PhpLanguageLevel.DEFAULT);

    @NotNull
    private final PhpLanguageLevel myLanguageLevel;

    private PhpLanguageLevelState(@NotNull PhpLanguageLevel level) {
      myLanguageLevel = level;
    }
  }
}
