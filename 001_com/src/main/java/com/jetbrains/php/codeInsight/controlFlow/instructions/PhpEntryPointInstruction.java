package com.jetbrains.php.codeInsight.controlFlow.instructions;

/**
 * The first instruction of a control flow.
 */
public interface PhpEntryPointInstruction extends PhpInstruction {
}
