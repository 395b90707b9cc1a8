package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Evaluates a PHP expression in the suspended script; the answer holds the result as a string.
 */
public class EvalRequest extends ZendDebugRequest<EvalResponse> {
  private final String myExpression;

  public EvalRequest(@NotNull String expression) {
    myExpression = expression;
  }

  @Override
  public int getType() {
    // Answered by EvalResponse, type 1031 (this type plus 1000).
    return 31;
  }

  @Override
  protected void serializeParameters(DataOutputStream out) throws IOException {
    // The whole expression goes as one string, so nothing here splits or escapes it.
    ZendDebugUtil.writeString(out, myExpression);
  }

  @Override
  public String toString() {
    // Includes the expression, so logs show what was evaluated.
    return super.toString() + " " + myExpression;
  }
}
