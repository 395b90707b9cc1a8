package com.jetbrains.php.debug.zend.messages;

/**
 * Asks for the profiler's trace of the calls the script made.
 */
public class GetCallTraceRequest extends ZendDebugRequest<GetCallTraceResponse> {
  @Override
  public int getType() {
    // Answered by GetCallTraceResponse, type 11013 (this type plus 1000).
    return 10013;
  }
}
