package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import org.jetbrains.annotations.Nullable;

/**
 * A condition branch that knows the branch of the opposite result.
 */
public interface PhpInstructionWithInversedEx extends PhpInstruction {
  /**
   * Null until the opposite branch is linked, or when there is none.
   */
  @Nullable PhpInstructionWithInversedEx getInverseInstruction();
}
