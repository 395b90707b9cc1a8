package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.NewExpression;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * A new expression.
 */
public interface PhpConstructorCallInstruction extends PhpInstruction {
  /**
   * Never null. The constructor may throw, so this instruction carries catch targets like a call.
   */
  @NotNull NewExpression getNewExpression();

  /** The catch hosts of the enclosing try statements, innermost last. */
  @NotNull List<PhpHostInstruction> getCatchTargets();
}
