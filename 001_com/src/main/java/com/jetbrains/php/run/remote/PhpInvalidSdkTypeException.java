package com.jetbrains.php.run.remote;

import org.jetbrains.annotations.NotNull;

/**
 * The interpreter is not of a kind the remote interpreter support can handle (for instance, a file of
 * a remote machine is browsed through a local interpreter).
 */
public class PhpInvalidSdkTypeException extends Exception {
  /**
   * Checked, so every caller has to deal with an interpreter of the wrong kind.
   */
  public PhpInvalidSdkTypeException(@NotNull String message) {
    super(message);
  }
}
