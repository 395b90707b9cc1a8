package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.NewExpression;
import org.jetbrains.annotations.NotNull;

/**
 * A new expression.
 */
public interface PhpConstructorCallInstruction extends PhpInstruction {
  @NotNull NewExpression getNewExpression();
}
