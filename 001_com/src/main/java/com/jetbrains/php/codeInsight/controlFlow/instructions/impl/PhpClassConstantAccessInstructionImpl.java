/*
 * Marks a read of a class constant. It keeps the reference only as its anchor and does not
 * override process, so it is dispatched through its base class.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.lang.psi.elements.ClassConstantReference;

import org.jetbrains.annotations.NotNull;

/**
 * A class constant is read here.
 */
public class PhpClassConstantAccessInstructionImpl extends PhpLinearInstructionImpl {
  public PhpClassConstantAccessInstructionImpl(@NotNull ClassConstantReference constantReference) {
    super(constantReference);
  }

  /**
   * The tag lets graph dumps tell constant reads apart from other linear nodes.
   */
  @Override
  public String toString() {
    return super.toString() + " CLASS CONSTANT ACCESS";
  }
}
