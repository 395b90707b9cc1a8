/*
 * Removes a breakpoint by the id that AddBreakpointResponse returned, which is sent as the
 * request's only field, a four-byte int.
 */
package com.jetbrains.php.debug.zend.messages;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Removes the breakpoint with the id the debugger gave it.
 */
public class DeleteBreakpointRequest extends ZendDebugRequest<DeleteBreakpointResponse> {
  private final int myBreakpointId;

  public DeleteBreakpointRequest(int breakpointId) {
    myBreakpointId = breakpointId;
  }

  @Override
  public int getType() {
    return 22;
  }

  @Override
  protected void serializeParameters(DataOutputStream out) throws IOException {
    out.writeInt(myBreakpointId);
  }
}
