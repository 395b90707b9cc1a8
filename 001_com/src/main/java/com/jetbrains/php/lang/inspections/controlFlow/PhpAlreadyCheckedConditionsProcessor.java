/*
 * Walks control-flow instructions and hands true-branch conditions to the shared visitor for the
 * "already checked" test, recording the text range of each condition the visitor accepts. Switch
 * case conditions on their true branch are treated as ordinary conditions, up to a
 * per-switch-argument cap. For each condition, the short-circuit right operand is checked first,
 * then the condition itself. The caller supplies the counter map and both range collections, and
 * this processor mutates them as it walks.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCaseConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpBaseCaseConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpConditionInstructionImpl;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Collection;
import java.util.Set;

class PhpAlreadyCheckedConditionsProcessor extends PhpInstructionProcessor {
  /**
   * Count of true-branch case conditions already handled for each switch argument; owned by the
   * caller, so the count persists for as long as the caller keeps the map.
   */
  private final Object2IntMap<PsiElement> visitedSwitchCases;
  private final Set<TextRange> conditionsPresentedInControlFlowConditions;
  /**
   * Ranges of elements the visitor has accepted; appended to here and passed back into each later
   * visitor check.
   */
  private final Collection<TextRange> checkedRanges;
  private final PhpConditionAlreadyCheckedVisitor visitor;

  PhpAlreadyCheckedConditionsProcessor(PhpConditionAlreadyCheckedVisitor visitor,
                                       Object2IntMap<PsiElement> visitedSwitchCases,
                                       Set<TextRange> conditionsPresentedInControlFlowConditions,
                                       Collection<TextRange> checkedRanges) {
    this.visitor = visitor;
    this.visitedSwitchCases = visitedSwitchCases;
    this.conditionsPresentedInControlFlowConditions = conditionsPresentedInControlFlowConditions;
    this.checkedRanges = checkedRanges;
  }

  @Override
  public boolean processCaseConditionInstruction(PhpCaseConditionInstruction instruction) {
    if (instruction.getResult() &&
        !processedTooManyCaseConditionsForSwitch(instruction)) {
      // Relies on the case instruction also being a PhpConditionInstructionImpl, since
      // processConditionInstruction casts it again; any other implementation fails with a
      // ClassCastException.
      return processConditionInstruction((PhpBaseCaseConditionInstructionImpl)instruction);
    }
    return super.processCaseConditionInstruction(instruction);
  }

  // Limits how many case conditions are checked per switch argument
  private boolean processedTooManyCaseConditionsForSwitch(PhpCaseConditionInstruction instruction) {
    PsiElement switchArgument = instruction.getSwitchArgument();
    if (switchArgument == null) {
      // Cases without a switch argument are never counted or capped.
      return false;
    }
    int visited = visitedSwitchCases.getOrDefault(switchArgument, 0);
    // With a cap of 500, calls one to 500 raise the count from 0 to 500 and return false; the
    // 501st sees 500 and returns true without incrementing, so from then on that switch's cases go
    // to the base handler.
    if (visited >= 500) {
      return true;
    }
    visitedSwitchCases.put(switchArgument, visited + 1);
    return false;
  }

  @Override
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    PsiElement circuitRightOperand = ((PhpConditionInstructionImpl)instruction).getShortCircuitRightOperand();
    if (circuitRightOperand != null && visitor.checkCondition(instruction, circuitRightOperand, true,
                                                              ContainerUtil.union(conditionsPresentedInControlFlowConditions, checkedRanges))) {
      checkedRanges.add(circuitRightOperand.getTextRange());
    }
    PsiElement condition = instruction.getCondition();
    // Only conditions on their true branch are checked and passed on to the base class; a missing
    // condition or a false result returns true directly.
    if (condition != null && instruction.getResult()) {
      if (visitor.checkCondition(instruction, condition, false, checkedRanges)) {
        checkedRanges.add(condition.getTextRange());
      }
      return super.processConditionInstruction(instruction);
    }
    return true;
  }
}
