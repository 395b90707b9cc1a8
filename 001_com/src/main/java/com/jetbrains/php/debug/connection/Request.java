package com.jetbrains.php.debug.connection;

import org.jetbrains.annotations.NotNull;

/**
 * A command sent to the engine and answered by a response of type R with the same request id.
 */
public interface Request<R extends Response> extends OutputMessage {
  int getRequestId();

  void setRequestId(int requestId);

  /**
   * Milliseconds to wait for the reply before the timeout action runs.
   */
  int getTimeout();

  Runnable getOnTimeout();

  /**
   * The timeout and its action are set together, so a timeout never exists without something to
   * run.
   */
  void setTimeout(int timeout, @NotNull Runnable onTimeout);
}
