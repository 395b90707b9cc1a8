package com.jetbrains.php.debug.zend.messages;

/**
 * Runs to the next statement, into a called function.
 */
public class StepIntoRequest extends ZendDebugRequest<StepIntoResponse> {
  @Override
  public int getType() {
    // Answered by StepIntoResponse, type 1011 (this type plus 1000).
    return 11;
  }
}
