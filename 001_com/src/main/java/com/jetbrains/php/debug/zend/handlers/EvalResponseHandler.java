package com.jetbrains.php.debug.zend.handlers;

import com.jetbrains.php.debug.zend.messages.EvalResponse;

import org.jetbrains.annotations.NotNull;

/**
 * Handles the answer to EvalRequest: the result as a string, or an error.
 */
public abstract class EvalResponseHandler extends ZendDebuggerResponseHandler<EvalResponse> {
  @Override
  public void onSuccessResponse(@NotNull EvalResponse message) {
    onEvalSuccess(message.getResult());
  }

  @Override
  public void onErrorResponse(@NotNull EvalResponse message) {
    // super is not called, so the error is not logged here, and subclasses learn only that it
    // failed.
    onEvalError();
  }

  public abstract void onEvalSuccess(@NotNull String result);

  public abstract void onEvalError();
}
