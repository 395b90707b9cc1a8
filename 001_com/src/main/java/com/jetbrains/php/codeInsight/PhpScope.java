package com.jetbrains.php.codeInsight;

import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import org.jetbrains.annotations.NotNull;

/**
 * The variable scope of a {@link PhpScopeHolder}: its control flow, built on demand.
 */
public interface PhpScope {
  /**
   * Built when first asked for; clear() makes the next call build it again.
   */
  @NotNull PhpControlFlow getControlFlow();

  /** Drops what was computed, so it is built again on next use. */
  void clear();
}
