package com.jetbrains.php.testFramework;

import org.jetbrains.annotations.NotNull;

/**
 * No test framework of that id is registered, or a configuration cannot be shown for its framework.
 */
public class PhpInvalidTestFrameworkException extends RuntimeException {
  /**
   * Unchecked, so callers need not declare it.
   */
  public PhpInvalidTestFrameworkException(@NotNull String message) {
    super(message);
  }
}
