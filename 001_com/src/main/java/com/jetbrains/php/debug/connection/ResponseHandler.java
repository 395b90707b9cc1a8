package com.jetbrains.php.debug.connection;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the reply to one request: R when it succeeded, ER when the engine answered with an error.
 */
public interface ResponseHandler<R extends Response, ER extends Response> {
  /**
   * Both callbacks receive non-null replies; ER may differ from R, so error replies can carry
   * their own type.
   */
  void onSuccessResponse(@NotNull R response);

  void onErrorResponse(@NotNull ER response);
}
