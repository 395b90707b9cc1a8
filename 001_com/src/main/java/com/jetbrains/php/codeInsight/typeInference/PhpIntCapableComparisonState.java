package com.jetbrains.php.codeInsight.typeInference;

import org.jetbrains.annotations.Nullable;

/**
 * A state from comparing a value with an operand that may be an int, such as $x === 5 or $x !== 5.
 */
public interface PhpIntCapableComparisonState {
  /** The int the value was compared with, or null when the operand is no int literal. */
  @Nullable Integer getValue();

  /** Whether the comparison was negated ($x !== 5). */
  boolean isNegated();
}
