package com.jetbrains.php.profiler;

/**
 * A profiler snapshot that does not follow its format: the message tells what was expected where.
 */
public class PhpSnapshotFormatException extends Exception {
  /**
   * Checked, so every reader of a snapshot must handle a malformed one.
   */
  public PhpSnapshotFormatException(String message) {
    super(message);
  }
}
