/*
 * Marks an eval as a node that may throw. The catch targets follow it, and the innermost finally
 * host is recorded through the base class it extends.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.lang.psi.elements.PhpEval;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Code is evaluated here (eval): anything may happen to the variables.
 */
public class PhpEvalInstructionImpl extends PhpInterruptibleInstructionImpl {
  public PhpEvalInstructionImpl(@NotNull PhpEval eval, @NotNull List<PhpHostInstruction> catchTargets, @Nullable PhpFinallyHostInstruction finallyHostInstruction) {
    // Registers this node as a predecessor of each catch target. Outside a try statement, pass an
    // empty list.
    super(eval, catchTargets, finallyHostInstruction);
  }

  /**
   * The class does not override process, so dispatch falls back to its base class.
   */
  @Override
  public String toString() {
    return super.toString() + " EVAL";
  }
}
