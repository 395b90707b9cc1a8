/*
 * Splits an eval reply into two callbacks: onEvalSuccess with the value's property, or onEvalError
 * with a message. A successful reply without a property counts as an error and gets a generic
 * localized message. An ErrorResponse passes on the engine's text, overriding the base class,
 * which only logs it.
 */
package com.jetbrains.php.debug.xdebug.handlers;

import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.EvalResponse;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;

import org.jetbrains.annotations.NotNull;

/**
 * Handles the reply to eval: the value's property, or the engine's error message.
 */
public abstract class DbgpEvalResponseHandler extends DbgpResponseHandler<EvalResponse> {
  /**
   * The charset name that subclasses use to decode the value.
   */
  protected final String myEncoding;

  protected DbgpEvalResponseHandler(@NotNull String encoding) {
    myEncoding = encoding;
  }

  @Override
  public void onSuccessResponse(@NotNull EvalResponse response) {
    DbgpProperty property = response.getProperty();
    if (property == null) {
      onEvalError(PhpBundle.message("debug.error"));
    }
    else {
      onEvalSuccess(property);
    }
  }

  @Override
  public void onErrorResponse(@NotNull ErrorResponse response) {
    onEvalError(response.getErrorMessage());
  }

  public abstract void onEvalSuccess(@NotNull DbgpProperty property);

  public abstract void onEvalError(@NotNull String errorMessage);
}
