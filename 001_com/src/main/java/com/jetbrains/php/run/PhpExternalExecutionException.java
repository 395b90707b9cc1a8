package com.jetbrains.php.run;

import com.intellij.execution.ExecutionException;

/**
 * A failure of a run that comes from outside the IDE's set-up (the program run, a remote host), so it is reported as it is and
 * not turned into a request to edit the interpreter.
 */
public class PhpExternalExecutionException extends ExecutionException {
  /**
   * For a failure with no underlying exception to keep.
   */
  public PhpExternalExecutionException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause.
   */
  public PhpExternalExecutionException(String message, Throwable cause) {
    super(message, cause);
  }
}
