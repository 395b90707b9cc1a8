package com.jetbrains.php.debug.zend.messages;

/**
 * Runs until the current function returns.
 */
public class StepOutRequest extends ZendDebugRequest<StepOutResponse> {
  @Override
  public int getType() {
    // Answered by StepOutResponse, type 1013 (this type plus 1000).
    return 13;
  }
}
