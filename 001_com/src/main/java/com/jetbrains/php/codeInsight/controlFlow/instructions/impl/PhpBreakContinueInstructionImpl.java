/*
 * Represents a break or continue node and records the loop or switch statement it leaves. It keeps
 * no anchor element, so the target statement is its only link to source. Processors reach it
 * through a dedicated dispatch method.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpBreakContinueInstruction;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A break or continue: the loop or switch statement it leaves (null when there is none).
 */
public class PhpBreakContinueInstructionImpl extends PhpLinearInstructionImpl implements PhpBreakContinueInstruction {
  @Nullable
  private final Statement myTargetStatement;

  public PhpBreakContinueInstructionImpl(@Nullable Statement targetStatement) {
    // Passes a null anchor. The target, which may itself be null, is stored separately.
    super(null);
    myTargetStatement = targetStatement;
  }

  @Override
  @Nullable
  public Statement getTargetStatement() {
    return myTargetStatement;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    // Routes the node to the break/continue handler, which can read the target statement.
    return processor.processBreakContinueInstruction(this);
  }

  @Override
  public String toString() {
    // Suffixes the base text so graph dumps show which nodes leave a loop or switch.
    return super.toString() + " BREAK/CONTINUE";
  }
}
