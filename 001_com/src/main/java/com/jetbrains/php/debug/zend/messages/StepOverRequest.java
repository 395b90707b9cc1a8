package com.jetbrains.php.debug.zend.messages;

/**
 * Runs to the next statement of this function or its caller.
 */
public class StepOverRequest extends ZendDebugRequest<StepOverResponse> {
  @Override
  public int getType() {
    // Answered by StepOverResponse, type 1012 (this type plus 1000).
    return 12;
  }
}
