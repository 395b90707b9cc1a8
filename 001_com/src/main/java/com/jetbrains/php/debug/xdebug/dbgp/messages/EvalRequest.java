package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

/**
 * Evaluates a PHP expression; it travels base64-encoded after " -- ".
 */
public class EvalRequest extends DbgpRequest<EvalResponse> {
  public EvalRequest(@NotNull String expression, @NotNull String encoding) {
    super(EVAL_REQUEST);
    // The expression goes as the command's data, not as an option.
    setData(expression, encoding);
  }
}
