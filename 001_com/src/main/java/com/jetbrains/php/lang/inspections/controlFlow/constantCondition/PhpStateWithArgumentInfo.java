package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A DFA type state that a check on call arguments produced: the arguments' info tells what the
 * state depends on, so a later change of one of them ends it.
 */
public interface PhpStateWithArgumentInfo {
  /**
   * Must return a collection, never null.
   */
  @NotNull Collection<PhpStateArgumentInfo> getInfo(boolean global);
}
