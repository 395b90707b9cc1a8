package com.jetbrains.php.debug.zend.messages;

/**
 * Starts the script, which then runs to its first breakpoint (or stops on its first line when asked to).
 */
public class StartRequest extends ZendDebugRequest<StartResponse> {
  @Override
  public int getType() {
    // Answered by StartResponse, type 1001 (this type plus 1000).
    return 1;
  }
}
