package com.jetbrains.php.codeInsight.controlFlow.instructions;

import org.jetbrains.annotations.NotNull;

/**
 * A read or write of a variable.
 */
public interface PhpAccessVariableInstruction extends PhpAccessInstruction {
  /**
   * A zero-length array has no slots to change, so this one instance can be shared.
   */
  PhpAccessVariableInstruction[] EMPTY_ARRAY = new PhpAccessVariableInstruction[0];

  @NotNull CharSequence getVariableName();
}
