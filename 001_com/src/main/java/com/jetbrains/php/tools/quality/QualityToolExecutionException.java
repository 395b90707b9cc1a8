package com.jetbrains.php.tools.quality;

import org.jetbrains.annotations.NotNull;

/**
 * A tool's output could not be read to the end; the message is reported as the tool's error output.
 */
public class QualityToolExecutionException extends Exception {
  /**
   * The message becomes the text of the tool's error output.
   */
  public QualityToolExecutionException(@NotNull String message) {
    super(message);
  }
}
