package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.Function;
import org.jetbrains.annotations.NotNull;

/**
 * A function declared in the flow.
 */
public interface PhpFunctionDeclarationInstruction extends PhpInstruction {
  /**
   * Covers closures as well as named functions.
   */
  @NotNull Function getFunctionDeclaration();
}
