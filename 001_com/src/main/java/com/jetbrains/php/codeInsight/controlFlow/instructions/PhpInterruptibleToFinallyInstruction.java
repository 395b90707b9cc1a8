package com.jetbrains.php.codeInsight.controlFlow.instructions;

/**
 * An instruction that may leave its try block into the finally block.
 */
public interface PhpInterruptibleToFinallyInstruction extends PhpInstruction {
}
