package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;

import org.jdom.Element;

/**
 * The reply to breakpoint_set: the id the engine gave the breakpoint.
 */
public class BreakpointSetResponse extends DbgpResponse {
  private String myBreakpointId;

  @Override
  public DbgpInputMessage deserialize(Element packet) throws IOException {
    super.deserialize(packet);
    // Null when the response has no id attribute; removing the breakpoint later needs this id.
    myBreakpointId = packet.getAttributeValue(DbgpUtil.ATTR_ID);
    return this;
  }

  public String getBreakpointId() {
    return myBreakpointId;
  }
}
