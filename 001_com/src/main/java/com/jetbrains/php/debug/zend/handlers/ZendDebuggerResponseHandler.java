package com.jetbrains.php.debug.zend.handlers;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.php.debug.connection.ResponseHandler;
import com.jetbrains.php.debug.zend.messages.ZendDebugResponse;

import org.jetbrains.annotations.NotNull;

/**
 * Handles the answer to one Zend Debugger request; an answer with an error status comes as the same type and
 * is only logged unless overridden.
 */
public abstract class ZendDebuggerResponseHandler<R extends ZendDebugResponse> implements ResponseHandler<R, R> {
  private static final Logger LOG = Logger.getInstance(ZendDebuggerResponseHandler.class);

  @Override
  public void onErrorResponse(@NotNull R message) {
    // Logged at info level only; an override that calls super keeps this line before its own
    // handling.
    LOG.info("Zend Debugger error response: " + message);
  }
}
