/*
 * Control-flow host instruction for a PHP for statement that decides once, when built, whether the
 * loop condition is already known to hold on its first check. It takes the last conditional
 * expression, splits it on && and || operators, and for each data-flow state of a remaining
 * operand asks whether the values set by the loop's initial assignments are covered by that state.
 * During traversal, appendSuccessors queues ordinary successors but diverts false-branch condition
 * successors into a map keyed by this host's predecessors.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.PhpConditionAlreadyCheckedInspection;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaAnalyzerProcessor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpForLoopHostInstructionImpl extends PhpLoopHostInstructionImpl {

  private static final PhpDfaBasedTypeState[] EMPTY_STATES = PhpDfaBasedTypeState.EMPTY_ARRAY;

  /**
   * Computed once in the constructor and never updated afterwards.
   */
  private final boolean myConditionExecutedAtLeastOnce;
  private PhpInstructionImpl myLastRepeatedExpression;
  private PhpInstruction myInitialInstructionToSkip = null;

  public PhpForLoopHostInstructionImpl(For anchor) {
    super(anchor);
    // Must follow super(anchor), because the helper reads the For statement through
    // getStatement().
    myConditionExecutedAtLeastOnce = conditionExecutedAtLeastOnce(this);
  }

  // false-condition successors are not queued but remembered per predecessor
  public void appendSuccessors(final Deque<PhpInstruction> pool, Map<PhpInstruction, PhpInstruction> loopFalseHostInstructionToSkip) {
    // Each successor goes to exactly one place: the work pool, or, for a condition instruction
    // whose result is false, the map under every predecessor of this host. Because of Map.put, a
    // later false successor replaces an earlier one for the same predecessor, and a host with no
    // predecessors records nothing.
    for (PhpInstruction successor : mySuccessors) {
      if (successor instanceof PhpConditionInstruction && !((PhpConditionInstruction)successor).getResult()) {
        for (PhpInstruction predecessor : getPredecessors()) {
          loopFalseHostInstructionToSkip.put(predecessor, successor);
        }
      }
      else {
        pool.add(successor);
      }
    }
  }

  public PhpInstruction getInitialInstructionToSkip() {
    return myInitialInstructionToSkip;
  }

  /**
   * Starts as null, meaning no instruction is set; getInitialInstructionToSkip returns whatever is
   * stored here.
   */
  public void setInitialEdgesToSkipInFirstPass(PhpInstruction instruction) {
    myInitialInstructionToSkip = instruction;
  }

  @NotNull
  public For getStatement() {
    return (For)getAnchor();
  }

  public boolean conditionExecutedAtLeastOnce() {
    return myConditionExecutedAtLeastOnce;
  }

  public void setLastRepeatedExpression(PhpInstructionImpl instruction) {
    myLastRepeatedExpression = instruction;
  }

  public PhpInstructionImpl getLastRepeatedExpression() {
    return myLastRepeatedExpression;
  }

  private static boolean conditionExecutedAtLeastOnce(@NotNull PhpForLoopHostInstructionImpl instruction) {
    final For phpFor = instruction.getStatement();

    // In PHP only the last comma-separated condition decides whether the loop body runs, so
    // earlier ones are ignored; a for with no condition gets false.
    final PhpPsiElement condition = ArrayUtil.getLastElement(phpFor.getConditionalExpressions());
    if (condition == null) {
      return false;
    }

    // Dropping non-assignment expressions is what makes the later cast to AssignmentExpression
    // valid; with no assignment there is nothing to prove the condition with.
    Collection<PsiElement> initialExpressions = ContainerUtil.filter(phpFor.getInitialExpressions(), AssignmentExpression.class::isInstance);
    if (initialExpressions.isEmpty()) {
      return false;
    }

    return conditionExecutedAtLeastOnce(instruction, condition, initialExpressions);
  }

  private static boolean conditionExecutedAtLeastOnce(@NotNull PhpForLoopHostInstructionImpl instruction,
                                                      @Nullable PsiElement condition,
                                                      Collection<PsiElement> initialExpressions) {
    final For phpFor = instruction.getStatement();
    if (condition == null) {
      return false;
    }

    if (condition instanceof BinaryExpression) {
      final IElementType type = ((BinaryExpression)condition).getOperationType();
      // With && both operands must be proven, and with || one is enough. In for ($i = 0; $i < 10
      // && $k; ...), $k has no initial assignment, so it yields no initial state and the whole
      // result is false.
      if (PhpTokenTypes.tsAND_OPS.contains(type)) {
        return conditionExecutedAtLeastOnce(instruction, ((BinaryExpression)condition).getLeftOperand(), initialExpressions) &&
               conditionExecutedAtLeastOnce(instruction, ((BinaryExpression)condition).getRightOperand(), initialExpressions);
      }
      if (PhpTokenTypes.tsOR_OPS.contains(type)) {
        return conditionExecutedAtLeastOnce(instruction, ((BinaryExpression)condition).getLeftOperand(), initialExpressions) ||
               conditionExecutedAtLeastOnce(instruction, ((BinaryExpression)condition).getRightOperand(), initialExpressions);
      }
    }

    // Only operands that are not && or || expressions reach here. One covering state is enough for
    // true, and an empty state collection gives false.
    for (PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state : getState(instruction, condition)) {
      PhpDfaBasedTypeState stateFromInitialExpressions = getStateFromInitialExpressions(instruction, condition, initialExpressions, state);
      if (stateFromInitialExpressions != null && stateFromInitialExpressions.coveredBy(phpFor.getProject(), state.getState(), false)) {
        return true;
      }
    }

    return false;
  }

  @Nullable
  private static PhpDfaBasedTypeState getStateFromInitialExpressions(@NotNull PhpInstruction instruction,
                                                                     @NotNull PsiElement condition,
                                                                     Collection<PsiElement> initialExpressions,
                                                                     PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state) {
    Collection<PhpDfaBasedTypeState> statesFromInitialExpressions = new ArrayList<>();
    for (PsiElement expression : initialExpressions) {
      // A fresh analyzer is built for each assignment, so the settings below apply to that
      // assignment only; a null analyzer skips it.
      PhpPreviousDfaAnalyzerProcessor analyzer = PhpConditionAlreadyCheckedInspection.createPreviousAnalyzer(
        condition, state, false, TextRange.EMPTY_RANGE, false);

      if (analyzer == null) {
        continue;
      }
      analyzer.setNonGlobal();
      PhpPsiElement variable = ((AssignmentExpression)expression).getVariable();
      PhpPsiElement value = ((AssignmentExpression)expression).getValue();
      if (variable == null || value == null) {
        continue;
      }

      // Only assignments to the element the analyzer tracks contribute: in for ($i = 0, $j = 5; $i
      // < 3; ...), a state about $i takes $i = 0 and ignores $j = 5.
      if (analyzer.sameElement(variable)) {
        analyzer.setNonRestartable();
        analyzer.registerStateFromAssignedValue(instruction, value, variable);

        PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> analyzerState = analyzer.getState();
        if (analyzerState != null) {
          statesFromInitialExpressions.add(analyzerState.getState());
        }
      }
    }
    // Null when no assignment matched, which the caller treats as not proven; otherwise the
    // collected states are wrapped in one delegate state.
    return statesFromInitialExpressions.isEmpty() ? null :
           new PhpDfaDelegateBasedTypeState("FOR INIT", statesFromInitialExpressions.toArray(EMPTY_STATES));
  }

  @NotNull
  private static Collection<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState>>
  getState(@NotNull PhpForLoopHostInstructionImpl instruction, PsiElement condition) {
    return PhpConditionAlreadyCheckedInspection.getState(instruction, condition, true, false);
  }
}
