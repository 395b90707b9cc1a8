/*
 * Exposes what a variable-declaring doc tag contributes to the flow: the doc variable element and
 * the name it declares.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A @var tag declaring a variable.
 */
public interface PhpVariableDocDeclarationInstruction extends PhpInstruction {
  /**
   * Nullable, unlike the name below, so code that only needs the name should use that instead.
   */
  @Nullable PhpDocVariable getPhpDocVariable();

  /**
   * A CharSequence, so compare its content, for example through toString, rather than calling
   * equals against a String.
   */
  @NotNull CharSequence getVariableName();
}
