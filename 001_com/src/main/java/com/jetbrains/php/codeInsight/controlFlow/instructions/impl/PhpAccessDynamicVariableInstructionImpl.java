/*
 * Records an access to a variable whose name is computed at run time. It reuses the ordinary
 * access instruction and only tags the debug text.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;

/**
 * A variable whose name is computed at run time ($$name) is accessed.
 */
public class PhpAccessDynamicVariableInstructionImpl extends PhpAccessInstructionImpl {
  /**
   * Passes the variable and the access kind unchanged to the base access instruction.
   */
  public PhpAccessDynamicVariableInstructionImpl(@NotNull Variable variable, @NotNull PhpAccessInstruction.Access access) {
    super(variable, access);
  }

  @Override
  public String toString() {
    // The added tag lets graph dumps tell dynamic accesses apart from plain ones.
    return super.toString() + " DYNAMIC VARIABLE";
  }
}
