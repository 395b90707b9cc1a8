package com.jetbrains.php.debug.zend.handlers;

import org.jetbrains.annotations.NotNull;

/**
 * Reads an evaluated condition as PHP converts it to a string: false is "" and true is "1", so the empty
 * string and "0" are false.
 */
public abstract class ZendDebuggerBooleanEvalResponseHandler extends EvalResponseHandler {
  @Override
  public void onEvalSuccess(@NotNull String result) {
    // "1" and "abc" are true, and "" and "0" are false; "0.0" is true, as PHP's own conversion of
    // a string to a boolean gives.
    onEval(!result.isEmpty() && !"0".equals(result));
  }

  public abstract void onEval(boolean value);
}
