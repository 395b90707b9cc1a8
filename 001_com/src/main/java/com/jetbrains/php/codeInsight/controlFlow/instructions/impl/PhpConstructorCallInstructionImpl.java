/*
 * Represents object creation in the flow graph. As a may-throw node, it gets the given catch hosts
 * as extra successors and is added to their predecessors. It also keeps the innermost finally
 * host. The new expression is both the anchor and a typed field.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConstructorCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.lang.psi.elements.NewExpression;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An object is created here (new).
 */
public class PhpConstructorCallInstructionImpl extends PhpInterruptibleInstructionImpl implements PhpConstructorCallInstruction {
  @NotNull
  private final NewExpression myNewExpression;

  /**
   * Building the node registers it with every catch target, so create it once per new expression.
   * Outside a try statement, pass an empty list and null.
   */
  public PhpConstructorCallInstructionImpl(@NotNull NewExpression newExpression, @NotNull List<PhpHostInstruction> catchTargets, @Nullable PhpFinallyHostInstruction finallyHostInstruction) {
    super(newExpression, catchTargets, finallyHostInstruction);
    myNewExpression = newExpression;
  }

  @Override
  @NotNull
  public NewExpression getNewExpression() {
    return myNewExpression;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    // Dispatches to the constructor-call handler, which can read the new expression directly.
    return processor.processConstructorCallInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " NEW";
  }
}
