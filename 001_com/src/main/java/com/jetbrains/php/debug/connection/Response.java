package com.jetbrains.php.debug.connection;

/**
 * The engine's reply to a request; it carries the id of the request it answers.
 */
public interface Response extends InputMessage {
  /**
   * Equals Request.getRequestId() of the request this reply answers.
   */
  int getRequestId();

  boolean isSuccessResponse();
}
