package com.jetbrains.php.debug.common;

import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

/**
 * A variable of the suspended script, with the type its runtime value has.
 */
public interface PhpRuntimeVariable {
  @NotNull
  String getPresentableName();

  /**
   * The type of the value held at the stop, not a declared one.
   */
  @NotNull
  PhpType getType();
}
