package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpFinallyHostInstruction;
import org.jetbrains.annotations.Nullable;

/**
 * An instruction that may leave its try block into the finally block.
 */
public interface PhpInterruptibleToFinallyInstruction extends PhpInstruction {
  /** The host of the innermost enclosing finally block, or null outside of one. */
  @Nullable PhpFinallyHostInstruction getFinallyHostInstruction();
}
