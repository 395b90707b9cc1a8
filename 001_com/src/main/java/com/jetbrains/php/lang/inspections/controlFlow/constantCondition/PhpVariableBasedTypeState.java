package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import org.jetbrains.annotations.NotNull;

/**
 * A state that compares the checked value with a variable (or another argument named like one), possibly negated.
 */
public interface PhpVariableBasedTypeState extends PhpStateWithArgumentInfo {
  /**
   * The name of the variable the checked value is compared with.
   */
  @NotNull String getVariableName();

  boolean isNegated();
}
