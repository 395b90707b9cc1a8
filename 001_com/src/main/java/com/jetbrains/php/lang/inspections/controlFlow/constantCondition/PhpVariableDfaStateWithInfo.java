package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import org.jetbrains.annotations.Nullable;

/**
 * A variable DFA state that keeps the info of the call argument it stands for.
 */
public interface PhpVariableDfaStateWithInfo {
  /**
   * May be null, so a caller must check it before using the argument's name.
   */
  @Nullable PhpStateArgumentInfo getInfo();
}
