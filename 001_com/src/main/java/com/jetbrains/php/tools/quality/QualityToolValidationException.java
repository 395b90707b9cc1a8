package com.jetbrains.php.tools.quality;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * A quality tool's configuration cannot be used (none is selected, the one selected is missing or invalid); the message
 * says why.
 */
public class QualityToolValidationException extends Exception {
  /**
   * The message is shown to the user as it is, so it must be a localized sentence.
   */
  public QualityToolValidationException(@NotNull @Nls String message) {
    super(message);
  }
}
