package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFinallyEndInstruction;
import com.jetbrains.php.lang.psi.elements.Finally;

import org.jetbrains.annotations.NotNull;

/**
 * The end of a finally block: the flow goes on to every place the block was entered for (after the
 * try, a return, a throw, a break).
 */
public class PhpFinallyEndInstructionImpl extends PhpHostInstructionImpl implements PhpFinallyEndInstruction {
  /**
   * A host, not a linear instruction, because several successors follow it, one for each way the
   * finally block was entered.
   */
  public PhpFinallyEndInstructionImpl(@NotNull Finally finallyBlock) {
    super(finallyBlock);
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processFinallyEndInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " FINALLY END";
  }
}
