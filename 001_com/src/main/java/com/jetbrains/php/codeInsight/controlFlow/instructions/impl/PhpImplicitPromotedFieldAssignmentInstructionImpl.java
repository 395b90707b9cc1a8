package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.lang.psi.elements.Parameter;

import org.jetbrains.annotations.NotNull;

/**
 * A promoted constructor parameter is assigned to its field before the body runs.
 */
public class PhpImplicitPromotedFieldAssignmentInstructionImpl extends PhpLinearInstructionImpl {
  /**
   * Given the parameter itself, since the implicit assignment has no code of its own in the
   * source.
   */
  public PhpImplicitPromotedFieldAssignmentInstructionImpl(@NotNull Parameter parameter) {
    super(parameter);
  }

  @Override
  public String toString() {
    return super.toString() + " PROMOTED FIELD ASSIGNMENT";
  }
}
