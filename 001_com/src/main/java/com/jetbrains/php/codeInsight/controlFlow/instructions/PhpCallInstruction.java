package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.FunctionReference;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * A function or method call.
 */
public interface PhpCallInstruction extends PhpInstruction {
  /**
   * Never null. It covers method calls as well as plain function calls.
   */
  @NotNull FunctionReference getFunctionReference();

  /** The catch hosts of the enclosing try statements, innermost last. */
  @NotNull List<PhpHostInstruction> getCatchTargets();
}
