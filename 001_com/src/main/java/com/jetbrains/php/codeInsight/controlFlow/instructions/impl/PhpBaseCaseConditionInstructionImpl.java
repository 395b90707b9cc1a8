/*
 * Models one outcome of comparing a switch or match subject with a case value. The case value is
 * kept as the inherited condition, which is also the anchor, and the subject is kept in its own
 * field. The result flag tells which outcome the branch stands for.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCaseConditionInstruction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A branch of a switch case (or match arm) test: the switch argument compared with the case argument.
 */
public class PhpBaseCaseConditionInstructionImpl extends PhpConditionInstructionImpl implements PhpCaseConditionInstruction {
  @Nullable
  private final PsiElement mySwitchArgument;

  /**
   * The case argument becomes the condition and anchor. The subclass for entered cases passes true
   * as the result.
   */
  public PhpBaseCaseConditionInstructionImpl(@Nullable PsiElement caseArgument, @Nullable PsiElement switchArgument, boolean result) {
    super(caseArgument, result);
    mySwitchArgument = switchArgument;
  }

  @Override
  @Nullable
  public PsiElement getSwitchArgument() {
    return mySwitchArgument;
  }

  @Override
  @Nullable
  public PsiElement getCaseArgument() {
    // The case value is stored as the inherited condition, so no separate field is needed.
    return getCondition();
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    // Dispatches to the case handler rather than the plain condition handler, so processors can
    // see both operands.
    return processor.processCaseConditionInstruction(this);
  }
}
