package com.jetbrains.php.codeInsight.controlFlow.instructions;

/**
 * An exit or die: the script stops.
 */
public interface PhpInterruptScriptInstruction extends PhpInstruction {
}
