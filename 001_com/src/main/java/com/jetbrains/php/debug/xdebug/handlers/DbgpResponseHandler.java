package com.jetbrains.php.debug.xdebug.handlers;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.php.debug.connection.ResponseHandler;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;

import org.jetbrains.annotations.NotNull;

/**
 * Handles the reply to one DBGP command; an error reply is only logged unless overridden.
 */
public abstract class DbgpResponseHandler<R extends DbgpResponse> implements ResponseHandler<R, ErrorResponse> {
  private static final Logger LOG = Logger.getInstance(DbgpResponseHandler.class);

  /**
   * Error replies are logged at info level and otherwise dropped. A subclass that must react to
   * them has to override this.
   */
  @Override
  public void onErrorResponse(@NotNull ErrorResponse response) {
    LOG.info("DBGP error response: " + response);
  }
}
