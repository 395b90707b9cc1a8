package com.jetbrains.php.debug.zend.messages;

/**
 * Asks for the profiler's summary of the script: its total time and the files it ran.
 */
public class GetProfilerInfoRequest extends ZendDebugRequest<GetProfilerInfoResponse> {
  @Override
  public int getType() {
    // Answered by GetProfilerInfoResponse, type 11011 (this type plus 1000).
    return 10011;
  }
}
