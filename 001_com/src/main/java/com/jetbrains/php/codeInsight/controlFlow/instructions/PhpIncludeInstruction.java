package com.jetbrains.php.codeInsight.controlFlow.instructions;

/**
 * An include or require.
 */
public interface PhpIncludeInstruction extends PhpInstruction {
}
