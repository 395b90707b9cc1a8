package com.jetbrains.php.codeInsight.controlFlow.instructions;

/**
 * A goto label.
 */
public interface PhpGotoLabelDefinitionInstruction extends PhpInstruction {
}
