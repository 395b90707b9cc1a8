/*
 * Marks the point where a class is declared in the flow. It stores the class both as the anchor
 * and as a typed field, and routes the node to a dedicated processor method.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpClassDeclarationInstruction;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

/**
 * A class is declared here.
 */
public class PhpClassDeclarationInstructionImpl extends PhpLinearInstructionImpl implements PhpClassDeclarationInstruction {
  @NotNull
  private final PhpClass myClassDeclaration;

  public PhpClassDeclarationInstructionImpl(@NotNull PhpClass classDeclaration) {
    // The same element becomes the anchor and the typed field, so both getters return one object.
    super(classDeclaration);
    myClassDeclaration = classDeclaration;
  }

  @Override
  @NotNull
  public PhpClass getClassDeclaration() {
    return myClassDeclaration;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    // Dispatches to the class-declaration handler instead of a generic one.
    return processor.processClassDeclarationInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " CLASS DECLARATION";
  }
}
