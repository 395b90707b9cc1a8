package com.jetbrains.php.debug.zend.messages;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The answer to AddBreakpointRequest (type 1021): the id the debugger gave the breakpoint.
 */
public class AddBreakpointResponse extends ZendDebugResponse {
  private int myBreakpointId;

  @Override
  protected void deserializeParameters(DataInputStream in) throws IOException {
    // The id is read as a 32-bit big-endian int, as DataInputStream reads it.
    myBreakpointId = in.readInt();
  }

  public int getBreakpointId() {
    return myBreakpointId;
  }
}
