/*
 * Represents one branch after a condition is tested: the flow past this node runs only when the
 * condition has the stored result. The two branches, one per result, can be linked as inverses
 * through a setter once both exist. A short-circuit branch can also record the right operand that
 * runs only on it. The condition also serves as the anchor.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One branch of a condition: the flow that follows when the condition has the given result.
 */
public class PhpConditionInstructionImpl extends PhpLinearInstructionImpl implements PhpConditionInstruction, PhpInstructionWithInversedEx {
  @Nullable
  private final PsiElement myCondition;
  private final boolean myResult;
  /**
   * Set after construction, because the two branches are made one at a time. It stays null until
   * the setter is called.
   */
  @Nullable
  private PhpConditionInstructionImpl myInverseInstruction;
  /**
   * Null unless the builder records a right operand for this branch.
   */
  @Nullable
  private PsiElement myShortCircuitRightOperand;

  /**
   * The condition doubles as the anchor and may be null, for example for a branch with no tested
   * element.
   */
  public PhpConditionInstructionImpl(@Nullable PsiElement condition, boolean result) {
    super(condition);
    myCondition = condition;
    myResult = result;
  }

  @Override
  @Nullable
  public PsiElement getCondition() {
    return myCondition;
  }

  @Override
  public boolean getResult() {
    return myResult;
  }

  /**
   * Links in one direction only, so call it on both branches to make each the inverse of the
   * other.
   */
  public void setInverseInstruction(@Nullable PhpConditionInstructionImpl inverseInstruction) {
    myInverseInstruction = inverseInstruction;
  }

  @Override
  @Nullable
  public PhpConditionInstructionImpl getInverseInstruction() {
    return myInverseInstruction;
  }

  /** The right operand of a short-circuit expression, evaluated only on this branch. */
  public void setShortCircuitRightOperand(@Nullable PsiElement rightOperand) {
    myShortCircuitRightOperand = rightOperand;
  }

  @Nullable
  public PsiElement getShortCircuitRightOperand() {
    return myShortCircuitRightOperand;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processConditionInstruction(this);
  }

  @Override
  public String toString() {
    // Prints, for example, CONDITION (false, $a > 0) after the base text. When there is no
    // condition element, "null" is printed instead.
    return super.toString() + " CONDITION (" + myResult + ", " + (myCondition != null ? myCondition.getText() : "null") + ")";
  }
}
