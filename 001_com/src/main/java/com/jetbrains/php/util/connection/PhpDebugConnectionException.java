package com.jetbrains.php.util.connection;

/**
 * Opening, initializing or closing the socket that takes the debugger's connections failed.
 */
public class PhpDebugConnectionException extends Exception {
  public PhpDebugConnectionException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause, e.g. the IOException from closing the server
   * socket.
   */
  public PhpDebugConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
