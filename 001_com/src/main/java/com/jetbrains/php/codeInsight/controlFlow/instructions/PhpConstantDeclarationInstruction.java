package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.Constant;
import org.jetbrains.annotations.NotNull;

/**
 * A constant declared in the flow.
 */
public interface PhpConstantDeclarationInstruction extends PhpInstruction {
  /**
   * Never null, though the base interface allows a null anchor.
   */
  @NotNull Constant getConstant();
}
