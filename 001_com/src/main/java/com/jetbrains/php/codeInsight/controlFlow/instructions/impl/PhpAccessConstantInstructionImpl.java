/*
 * Control-flow instruction recording an access to a constant reference, keeping the constant name
 * next to the anchor and access kind inherited from PhpAccessInstructionImpl, and dispatching
 * itself to the processor's constant-access callback.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessConstantInstruction;
import com.jetbrains.php.lang.psi.elements.ConstantReference;

import org.jetbrains.annotations.NotNull;

public class PhpAccessConstantInstructionImpl extends PhpAccessInstructionImpl implements PhpAccessConstantInstruction {
  @NotNull private final CharSequence myConstantName;

  public PhpAccessConstantInstructionImpl(@NotNull ConstantReference anchor, @NotNull Access access, @NotNull CharSequence constantName) {
    super(anchor, access);
    myConstantName = constantName;
  }

  @NotNull
  public CharSequence getConstantName() {
    return myConstantName;
  }

  @Override
  public String toString() {
    // Debug text appends the access kind and constant name to the base text, e.g. a read of FOO
    // ends in " CONSTANT FOO".
    return super.toString() + "    " + getAccess().toString() + " CONSTANT " +
           myConstantName;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processAccessConstantInstruction(this);
  }
}
