package com.jetbrains.php.debug.zend.messages;

/**
 * Resumes the script until the next breakpoint or its end.
 */
public class GoRequest extends ZendDebugRequest<GoResponse> {
  @Override
  public int getType() {
    // Answered by GoResponse, type 1014 (this type plus 1000).
    return 14;
  }
}
