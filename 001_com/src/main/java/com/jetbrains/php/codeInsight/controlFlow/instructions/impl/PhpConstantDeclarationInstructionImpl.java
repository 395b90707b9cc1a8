/*
 * Marks a constant declaration in the flow. It stores the constant both as the anchor and as a
 * typed field, and dispatches to a dedicated processor method.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConstantDeclarationInstruction;
import com.jetbrains.php.lang.psi.elements.Constant;

import org.jetbrains.annotations.NotNull;

/**
 * A constant is declared here (const or define).
 */
public class PhpConstantDeclarationInstructionImpl extends PhpLinearInstructionImpl implements PhpConstantDeclarationInstruction {
  @NotNull
  private final Constant myConstant;

  public PhpConstantDeclarationInstructionImpl(@NotNull Constant constant) {
    // The same constant becomes the anchor and the typed field, so both getters return one object.
    super(constant);
    myConstant = constant;
  }

  @Override
  @NotNull
  public Constant getConstant() {
    return myConstant;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    // Dispatches to the constant-declaration handler.
    return processor.processConstantDeclarationInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " CONSTANT DECLARATION";
  }
}
