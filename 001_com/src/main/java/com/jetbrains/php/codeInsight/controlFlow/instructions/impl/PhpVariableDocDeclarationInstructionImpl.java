/*
 * Records where an inline @var doc tag declares a variable's type. The instruction keeps the
 * variable name and the doc variable element, and processors reach it through
 * processVariableDocDeclarationInstruction.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpVariableDocDeclarationInstruction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An inline @var tag declares the type of a variable here.
 */
public class PhpVariableDocDeclarationInstructionImpl extends PhpLinearInstructionImpl implements PhpVariableDocDeclarationInstruction {
  /**
   * Kept apart from the doc variable so that the name is available even when that element is null.
   */
  @NotNull
  private final CharSequence myVariableName;
  @Nullable
  private final PhpDocVariable myPhpDocVariable;

  public PhpVariableDocDeclarationInstructionImpl(@NotNull CharSequence variableName, @Nullable PhpDocVariable phpDocVariable) {
    // The doc variable may be null here, so the base instruction may be built without an element.
    super(phpDocVariable);
    myVariableName = variableName;
    myPhpDocVariable = phpDocVariable;
  }

  @Override
  @NotNull
  public CharSequence getVariableName() {
    return myVariableName;
  }

  @Override
  @Nullable
  public PhpDocVariable getPhpDocVariable() {
    return myPhpDocVariable;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processVariableDocDeclarationInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " @var";
  }
}
