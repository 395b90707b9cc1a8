package com.jetbrains.php.refactoring.validation;

import org.jetbrains.annotations.NotNull;

/**
 * The path given for a new PHP file cannot be used; the message tells why (to show to the user).
 */
public class PhpFilePathValidationException extends Exception {
  public PhpFilePathValidationException(@NotNull String message) {
    // The message is kept as the exception's own, to be shown as it is.
    super(message);
  }
}
