/*
 * A try statement with its guarded group statement, its catch clauses as an array, and an optional
 * finally block.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: Try.
 */
public interface Try extends Statement {
  Catch @NotNull [] getCatchClauses();

  @Nullable Finally getFinallyBlock();

  @Nullable GroupStatement getStatement();
}
