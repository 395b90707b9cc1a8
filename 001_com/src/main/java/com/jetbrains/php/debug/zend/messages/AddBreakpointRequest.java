package com.jetbrains.php.debug.zend.messages;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sets a breakpoint (type 21): the breakpoint's kind (1 a line, 2 a condition) and lifetime, then the
 * kind's own fields. The answer carries the id the debugger gave the breakpoint.
 */
public abstract class AddBreakpointRequest extends ZendDebugRequest<AddBreakpointResponse> {
  public static final short LINE_BREAKPOINT = 1;
  public static final short CONDITIONAL_BREAKPOINT = 2;
  /**
   * The breakpoint stays until it is deleted.
   */
  public static final short LIFETIME_PERMANENT = 2;

  private final short myBreakpointType;
  private final short myLifetime;

  protected AddBreakpointRequest(short breakpointType, short lifetime) {
    myBreakpointType = breakpointType;
    myLifetime = lifetime;
  }

  @Override
  public int getType() {
    // The message type code of the request; its answer comes as type 1021.
    return 21;
  }

  @Override
  protected void serializeParameters(DataOutputStream out) throws IOException {
    // Both fields are written as 16-bit values, ahead of the fields a subclass writes after
    // calling super.
    out.writeShort(myBreakpointType);
    out.writeShort(myLifetime);
  }
}
