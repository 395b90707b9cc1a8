package com.jetbrains.php.debug.zend.messages;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks for the profiler's figures of the functions of one file the script ran (by the file's id in the
 * profiler's summary).
 */
public class GetScriptProfilerInfoRequest extends ZendDebugRequest<GetScriptProfilerInfoResponse> {
  private final int myScriptId;

  public GetScriptProfilerInfoRequest(int scriptId) {
    myScriptId = scriptId;
  }

  @Override
  public int getType() {
    // Answered by GetScriptProfilerInfoResponse, type 11012 (this type plus 1000).
    return 10012;
  }

  @Override
  protected void serializeParameters(DataOutputStream out) throws IOException {
    // This is the id of a file from GetProfilerInfoResponse.Script.getId. It selects one file of
    // that summary.
    out.writeInt(myScriptId);
  }
}
