package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.NotNull;

/**
 * A class declared in the flow.
 */
public interface PhpClassDeclarationInstruction extends PhpInstruction {
  /**
   * Never null, though the base interface allows a null anchor.
   */
  @NotNull PhpClass getClassDeclaration();
}
