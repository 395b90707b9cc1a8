package com.jetbrains.php.codeInsight.controlFlow.instructions;

/**
 * The end of a finally block.
 */
public interface PhpFinallyEndInstruction extends PhpInstruction {
}
