/*
 * Refines how a data-flow analyzer turns a PHP condition, taken as true or false, into a state for
 * a tracked variable. performDFA first looks at binary expressions: a short-circuit operator whose
 * right side may invalidate registered dependencies gives an unknown state, and comparison
 * operators are tried as range checks, with operands swapped and the ordering operator mirrored
 * when the analyzer runs in reversed mode. A true empty() check maps to a fixed not-set-or-false
 * state, and everything else falls back to the parent analyzer. Dependency checkers must be added
 * before analysis for the short-circuit guard to have any effect. Type checks against chained
 * assignments produce one state per assigned variable plus the final value, combined into one
 * state.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.containers.SmartHashSet;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpAmbiguousCompositeTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpExhaustiveDelegateState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpPreviousDfaBaseStateConditionDFAnalyzer extends PhpDfaBaseStateConditionDFAnalyzer {

  /**
   * Result for a true empty(...) check: an ambiguous composite of the not-set state and the
   * always-false state.
   */
  public static final PhpDfaBasedTypeState EMPTY_CHECK_STATE = new PhpAmbiguousCompositeTypeState(
    NOT_ISSET, PhpDfaBasedTypeState.ALWAYS_FALSE
  );

  /**
   * When true, comparisons are read with operands swapped and ordering operators mirrored, so `5 >
   * $i` is analyzed as `$i < 5`.
   */
  private final boolean myReverseBinaryExpression;
  /**
   * Only ever switched on, by preserveStatesInAmbiguousStates; read in createState.
   */
  protected boolean myPreserveStatesInAmbiguousStates;
  /**
   * Predicates consulted by canInvalidateDependency; while the set is empty that check always
   * answers false.
   */
  private final Collection<Function<PhpInstruction, Boolean>> myStateDependenciesCheckers = new SmartHashSet<>();

  public PhpPreviousDfaBaseStateConditionDFAnalyzer(boolean global, boolean stopOnNegations, boolean reverseBinaryExpression) {
    super(global, stopOnNegations);
    myReverseBinaryExpression = reverseBinaryExpression;
  }

  @Override
  public @NotNull PhpVariableDfaState performDFA(@Nullable PsiElement condition, boolean result) {
    if (condition instanceof BinaryExpression) {
      IElementType operationType = ((BinaryExpression)condition).getOperationType();
      PsiElement right = ((BinaryExpression)condition).getRightOperand();
      // The right operand runs after the left one, so if it may invalidate a registered
      // dependency, the condition is reported as telling nothing.
      if (PhpLangUtil.isShortCircuitOperator(operationType) && canInvalidateDependency(right)) {
        return createUnknownState();
      }
      // Only operators listed in PhpRangeCheckDfaBasedTypeState.Operand take the range path.
      if (ContainerUtil.exists(PhpRangeCheckDfaBasedTypeState.Operand.values(),
                               operand -> operand.myTokenType == operationType)) {
        PsiElement left = ((BinaryExpression)condition).getLeftOperand();
        // In reversed mode `5 > $i` calls tryCreateRangeState(result, <, $i, 5).
        PhpVariableDfaState rangeState =
          myReverseBinaryExpression
          ? tryCreateRangeState(result, invertNonSymmetricOperands(operationType), right, left)
          : tryCreateRangeState(result, operationType, left, right);
        // Null means neither operand produced a range state, so the empty() check and the parent
        // still get a chance.
        if (rangeState != null) {
          return rangeState;
        }
      }
    }
    // Only a true empty() result is handled here; the first variable passing needToProcessElement
    // gets the state, and a false result goes to the parent.
    if (result && condition instanceof PhpEmpty phpEmpty) {
      PhpExpression expression = (PhpExpression)ContainerUtil.find(phpEmpty.getVariables(), variable -> needToProcessElement(variable));
      if (expression != null) {
        return createState(expression, EMPTY_CHECK_STATE);
      }
    }
    return super.performDFA(condition, result);
  }

  /**
   * Empty variable name with the UNKNOWN state, used as a marker that the condition yields no
   * knowledge.
   */
  protected static @NotNull PhpVariableDfaState createUnknownState() {
    return new PhpVariableDfaState("", PhpDfaBasedTypeState.UNKNOWN);
  }

  @Override
  protected @Nullable PhpDfaBasedTypeState getInstanceofTypeState(BinaryExpression binaryExpression, boolean result) {
    // The parent is always asked for the positive state; negation is applied here by wrapping it,
    // and a negative result whose positive state is not an instanceof state yields null.
    PhpDfaBasedTypeState instanceofTypeState = super.getInstanceofTypeState(binaryExpression, true);
    if (result) return instanceofTypeState;
    if (instanceofTypeState instanceof PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState) {
      return new PhpNotInstanceofTypeState((PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState)instanceofTypeState);
    }
    return null;
  }

  /**
   * @return true if the instruction of the element or of any of its children may invalidate the registered state dependencies
   */
  private boolean canInvalidateDependency(PsiElement element) {
    // Without registered checkers nothing can be invalidated, so the control flow is not
    // consulted.
    if (myStateDependenciesCheckers.isEmpty()) return false;
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(element);
    if (scopeHolder == null) return false;
    PhpControlFlow flow = scopeHolder.getControlFlow();
    PhpInstruction instruction = flow.getInstruction(element, PhpInstruction.class);
    // The element's own instruction is tested first, then the instructions of every PHP
    // descendant.
    if (PhpPreviousDfaAnalyzerProcessor.dependenciesMayBeInvalidated(instruction,
                                                                     myStateDependenciesCheckers,
                                                                     myGlobal)) {
      return true;
    }
    for (PhpPsiElement psiElement : PsiTreeUtil.findChildrenOfType(element, PhpPsiElement.class)) {
      for (PhpInstruction childInstruction : flow.getInstructions(psiElement, PhpInstruction.class)) {
        if (PhpPreviousDfaAnalyzerProcessor.dependenciesMayBeInvalidated(childInstruction,
                                                                         myStateDependenciesCheckers,
                                                                         myGlobal)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checkers accumulate across calls; nothing in this class removes them.
   */
  public void addDependencyCheckers(final Collection<Function<PhpInstruction, Boolean>> checkers) {
    myStateDependenciesCheckers.addAll(checkers);
  }

  /**
   * Only the four ordering operators are mirrored; all others pass through unchanged, which also
   * keeps them away from strictInvert, which throws for them.
   */
  public static @NotNull IElementType invertNonSymmetricOperands(IElementType operationType) {
    var result = operationType == PhpTokenTypes.opGREATER ||
                            operationType == PhpTokenTypes.opGREATER_OR_EQUAL ||
                            operationType == PhpTokenTypes.opLESS_OR_EQUAL ||
                            operationType == PhpTokenTypes.opLESS
                            ? strictInvert(operationType)
                            : operationType;

    return result;
  }

  @Override
  protected PhpVariableDfaState computeStateFromConditionalGuard(PsiElement left,
                                                                 PsiElement right,
                                                                 IElementType operationType,
                                                                 boolean result) {
    // Same swap as the range path, so both paths read operands in one orientation.
    return myReverseBinaryExpression
           ? super.computeStateFromConditionalGuard(right, left, invertNonSymmetricOperands(operationType), result)
           : super.computeStateFromConditionalGuard(left, right, operationType, result);
  }

  /**
   * The left operand is preferred as the variable; only if that yields nothing is the right
   * operand tried with the operator mirrored, so `3 < $n` becomes a state for $n with `> 3`.
   */
  public @Nullable PhpVariableDfaState tryCreateRangeState(boolean result, IElementType operationType, PsiElement left, PsiElement right) {
    PhpDfaBasedTypeState rangeState =
      needToProcessElement(left) ? PhpRangeCheckDfaBasedTypeState.tryToCreate(right, operationType, result, myGlobal) : null;
    if (rangeState != null) {
      return createState(left, rangeState);
    }

    PhpDfaBasedTypeState rangeStateRight =
      needToProcessElement(right)
      ? PhpRangeCheckDfaBasedTypeState.tryToCreate(left, strictInvert(operationType), result, myGlobal)
      : null;
    return rangeStateRight != null ? createState(right, rangeStateRight) : null;
  }

  @Override
  protected @Nullable PhpVariableDfaState createFalseComparisonState(PsiElement left, boolean negatedCheck, boolean strict) {
    // A non-negated comparison yields ALWAYS_FALSE when strict and PROBABLY_FALSE when loose, then
    // strictness is applied by updateStrict; negated checks use the parent's rule.
    if (!negatedCheck) {
      PhpDfaBasedTypeState state = strict ? PhpDfaBasedTypeState.ALWAYS_FALSE : PROBABLY_FALSE;
      return updateStrict(createState(left, state), strict);
    }
    return super.createFalseComparisonState(left, negatedCheck, strict);
  }

  @Override
  public @Nullable PhpDfaBasedTypeState getPrimitiveTypeCheckState(PsiElement right, boolean negatedCheck, boolean strict) {
    // For `$a = $b = null` the loop adds states for $a, then $b, then after the loop for null.
    Collection<PhpDfaBasedTypeState> states = new ArrayList<>();
    right = PhpPsiUtil.unparenthesize(right);
    // Parentheses are stripped at each step so `($a = ($b = 1))` is followed through all nested
    // assignments.
    while (right instanceof AssignmentExpression) {
      PhpPsiElement intermediateVariable = ((AssignmentExpression)right).getVariable();
      if (intermediateVariable != null) {
        ContainerUtil.addIfNotNull(states, doGetPrimitiveTypeCheckState(intermediateVariable, negatedCheck, strict));
      }
      right = PhpPsiUtil.unparenthesize(((AssignmentExpression)right).getValue());
    }
    if (right != null) {
      ContainerUtil.addIfNotNull(states, doGetPrimitiveTypeCheckState(right, negatedCheck, strict));
    }
    return composeStates(states);
  }

  /**
   * No states gives null, exactly one is returned as is, and several are wrapped in one exhaustive
   * delegate labelled CHAINED ASSIGNMENT; getOnlyItem returns null whenever there is not exactly
   * one item.
   */
  private static @Nullable PhpDfaBasedTypeState composeStates(Collection<PhpDfaBasedTypeState> states) {
    if (states.isEmpty()) return null;
    PhpDfaBasedTypeState onlyState = ContainerUtil.getOnlyItem(states);
    return ObjectUtils.notNull(onlyState, () -> new PhpExhaustiveDelegateState("CHAINED ASSIGNMENT",
                                                                               states.toArray(PhpDfaBasedTypeState.EMPTY_ARRAY)));
  }

  private @Nullable PhpDfaBasedTypeState doGetPrimitiveTypeCheckState(PsiElement right, boolean negatedCheck, boolean strict) {
    right = PhpPsiUtil.unparenthesize(right);
    // Int ranges are only computed for strict, non-negated checks and only when the inherited
    // myTryToCreateIntRangeState flag is on.
    var rangesState = myTryToCreateIntRangeState && !negatedCheck && strict
                      ? getIntBoundRangesState(right, myGlobal)
                      : null;
    PhpDfaBasedTypeState state = getTypeState(right, negatedCheck, strict);
    // When both states exist, they are combined in an exhaustive delegate; otherwise whichever one
    // exists is returned, or null.
    if (rangesState == null) return state;
    if (state == null) return rangesState;
    return new PhpExhaustiveDelegateState("State with int range", rangesState, state);
  }

  private @Nullable PhpDfaBasedTypeState getTypeState(PsiElement right, boolean negatedCheck, boolean strict) {
    // The parent's primitive check is preferred; the variable-check state is only a fallback.
    final PhpDfaBasedTypeState primitiveTypeCheckState = super.getPrimitiveTypeCheckState(right, negatedCheck, strict);
    if (primitiveTypeCheckState != null) {
      return primitiveTypeCheckState;
    }
    return PhpVariableCheckDfaBasedTypeState.tryToCreateState(right, negatedCheck, strict, myGlobal);
  }

  @Override
  protected PhpVariableDfaState createState(PhpVariableDfaState merge, boolean ambiguousResult) {
    // With preservation on, an ambiguous merge keeps its state by pairing it with a placeholder in
    // an ambiguous composite instead of the parent's handling.
    return (ambiguousResult && myPreserveStatesInAmbiguousStates)
           ? new PhpVariableDfaState(merge.getVariableName(),
                                     new PhpAmbiguousCompositeTypeState(merge.getState(), new PhpDummyDfaState()))
           : super.createState(merge, ambiguousResult);
  }

  public void preserveStatesInAmbiguousStates() {
    myPreserveStatesInAmbiguousStates = true;
  }

  /**
   * Mirrors an ordering operator, for example `>=` becomes `<=`; any other token throws
   * IllegalArgumentException with its debug name.
   */
  private static IElementType strictInvert(IElementType type) {
    if (type == PhpTokenTypes.opGREATER) return PhpTokenTypes.opLESS;
    if (type == PhpTokenTypes.opLESS) return PhpTokenTypes.opGREATER;
    if (type == PhpTokenTypes.opGREATER_OR_EQUAL) return PhpTokenTypes.opLESS_OR_EQUAL;
    if (type == PhpTokenTypes.opLESS_OR_EQUAL) return PhpTokenTypes.opGREATER_OR_EQUAL;
    throw new IllegalArgumentException(type.getDebugName());
  }

  /**
   * Placeholder with no overrides, used only as the second member of the composite built in
   * createState.
   */
  private static class PhpDummyDfaState extends PhpDfaBasedTypeState {
    private PhpDummyDfaState() {
      super("Preservation state");
    }
  }

  /**
   * Negation of an instanceof state, built in getInstanceofTypeState when the check is false.
   */
  public static class PhpNotInstanceofTypeState extends PhpDfaBasedTypeState {

    public final PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState myState;

    public PhpNotInstanceofTypeState(PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState state) {
      super("NOT " + state.toString());
      myState = state;
    }

    @Override
    public int getCustomHashCode() {
      // Shares the wrapped state's hash, so a negation and its positive form hash alike and are
      // told apart by is().
      return myState.getCustomHashCode();
    }

    @Override
    public boolean coveredBy(Project project,
                             @NotNull PhpDfaBasedTypeState state,
                             boolean global,
                             MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      // For two negations the direction is reversed: the other's wrapped state is tested for being
      // covered by this one's, so if Dog is covered by Animal, NOT Animal is covered by NOT Dog.
      if (state instanceof PhpNotInstanceofTypeState) {
        return ((PhpNotInstanceofTypeState)state).myState.coveredBy(project, myState, global);
      }
      return super.coveredBy(project, state, global, skippedStates);
    }

    @Override
    public boolean excludedBy(Project project,
                              @NotNull PhpDfaBasedTypeState state,
                              boolean global,
                              MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      // An instanceof state excludes this negation when that state is covered by the wrapped one.
      if (state instanceof PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState) {
        return state.coveredBy(project, myState, global);
      }
      return super.excludedBy(project, state, global, skippedStates);
    }

    @Override
    public boolean is(PhpDfaBasedTypeState state) {
      // Equal only to another negation whose wrapped state matches this one's.
      return state instanceof PhpNotInstanceofTypeState && myState.is(((PhpNotInstanceofTypeState)state).myState);
    }
  }
}
