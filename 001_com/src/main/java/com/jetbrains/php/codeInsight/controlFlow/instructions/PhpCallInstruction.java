package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.FunctionReference;
import org.jetbrains.annotations.NotNull;

/**
 * A function or method call.
 */
public interface PhpCallInstruction extends PhpInstruction {
  @NotNull FunctionReference getFunctionReference();
}
