package com.jetbrains.php.debug.zend.messages;

/**
 * Asks for the call stack of the suspended script.
 */
public class GetCallStackRequest extends ZendDebugRequest<GetCallStackResponse> {
  @Override
  public int getType() {
    // Answered by GetCallStackResponse, type 1034 (34 plus 1000).
    return 34;
  }
}
