/*
 * Represents an include or require as a node that may throw. The catch hosts given at construction
 * follow it as extra successors, and it is added to their predecessors. The innermost finally host
 * is kept for leaving early.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpIncludeInstruction;
import com.jetbrains.php.lang.psi.elements.Include;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file is included here.
 */
public class PhpIncludeInstructionImpl extends PhpInterruptibleInstructionImpl implements PhpIncludeInstruction {
  /**
   * Registers this node with every catch target, so create it once per include. Outside a try
   * statement, pass an empty list and null.
   */
  public PhpIncludeInstructionImpl(@NotNull Include include, @NotNull List<PhpHostInstruction> catchTargets, @Nullable PhpFinallyHostInstruction finallyHostInstruction) {
    super(include, catchTargets, finallyHostInstruction);
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    // Dispatches to the include handler rather than the generic call handler.
    return processor.processIncludeInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " INCLUDE";
  }
}
