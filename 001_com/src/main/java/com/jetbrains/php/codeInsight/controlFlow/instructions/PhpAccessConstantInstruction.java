package com.jetbrains.php.codeInsight.controlFlow.instructions;

/**
 * A read of a constant.
 */
public interface PhpAccessConstantInstruction extends PhpAccessInstruction {
}
