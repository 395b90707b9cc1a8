/*
 * Marks the place where a goto label is defined, keeping the label both as the anchor and as a
 * typed field.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpGotoLabelDefinitionInstruction;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;

import org.jetbrains.annotations.NotNull;

/**
 * A goto label is defined here; the gotos to it jump here.
 */
public class PhpGotoLabelDefinitionInstructionImpl extends PhpLinearInstructionImpl implements PhpGotoLabelDefinitionInstruction {
  @NotNull
  private final PhpGotoLabel myLabel;

  public PhpGotoLabelDefinitionInstructionImpl(@NotNull PhpGotoLabel label) {
    super(label);
    myLabel = label;
  }

  @Override
  @NotNull
  public PhpGotoLabel getLabel() {
    return myLabel;
  }

  /**
   * The class does not override process, so processors reach it through its base class.
   */
  @Override
  public String toString() {
    return super.toString() + " GOTO LABEL";
  }
}
