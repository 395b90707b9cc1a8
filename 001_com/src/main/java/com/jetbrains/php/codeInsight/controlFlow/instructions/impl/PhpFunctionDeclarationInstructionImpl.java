/*
 * Marks where a function or closure is declared in the flow. It stores the declaration both as the
 * anchor and as a typed field, and dispatches to a dedicated processor method.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFunctionDeclarationInstruction;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;

/**
 * A function or closure is declared here.
 */
public class PhpFunctionDeclarationInstructionImpl extends PhpLinearInstructionImpl implements PhpFunctionDeclarationInstruction {
  @NotNull
  private final Function myFunctionDeclaration;

  public PhpFunctionDeclarationInstructionImpl(@NotNull Function functionDeclaration) {
    // The same element becomes the anchor and the typed field, so both getters return one object.
    super(functionDeclaration);
    myFunctionDeclaration = functionDeclaration;
  }

  @Override
  @NotNull
  public Function getFunctionDeclaration() {
    return myFunctionDeclaration;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    // Dispatches to the function-declaration handler; the function body is not walked by this
    // node.
    return processor.processFunctionDeclarationInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " FUNCTION DECLARATION";
  }
}
