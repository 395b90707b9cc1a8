package com.jetbrains.php.lang.inspections.phpunit.quickfix;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The optional parameters of PHPUnit's equality asserts, in the order they follow $expected, $actual and $message
 * (assertEquals($expected, $actual, $message, $delta, $maxDepth, $canonicalize, $ignoreCase)), with the suffix of the
 * specialized assert that replaces each one when it is set.
 */
public enum AssertParameter {
  /**
   * The constants follow the optional parameters' argument order.
   */
  DELTA("delta", "WithDelta"),
  /**
   * There is no specialized assert for max depth, so its suffix is null.
   */
  MAX_DEPTH("maxDepth", null),
  CANONICALIZE("canonicalize", "Canonicalizing"),
  IGNORE_CASE("ignoreCase", "IgnoringCase");

  private final String myParameterName;
  private final String myMethodNameSuffix;

  AssertParameter(@NotNull String parameterName, @Nullable String methodNameSuffix) {
    myParameterName = parameterName;
    myMethodNameSuffix = methodNameSuffix;
  }

  public @NotNull String getParameterName() {
    return myParameterName;
  }

  /** The suffix of the specialized assert, or null when there is none (max depth). */
  public @Nullable String getMethodNameSuffix() {
    return myMethodNameSuffix;
  }
}
