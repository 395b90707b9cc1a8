/*
 * Reads the command name and transaction id that every response carries. Subclasses call this
 * first, then read their own parts of the packet.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtilRt;
import com.jetbrains.php.debug.connection.Response;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;

import org.jdom.Element;

/**
 * A &lt;response&gt; packet: the answer to the command with the same transaction id.
 */
public class DbgpResponse extends DbgpInputMessage implements Response {
  private int myRequestId = -1;
  private String myCommand;

  @Override
  public DbgpInputMessage deserialize(Element packet) throws IOException {
    myCommand = packet.getAttributeValue(DbgpUtil.ATTR_RESPONSE_COMMAND);
    // A transaction id that is missing or not a number gives -1, the field's starting value.
    myRequestId = StringUtilRt.parseInt(packet.getAttributeValue(DbgpUtil.ATTR_RESPONSE_ID), -1);
    return this;
  }

  @Override
  public int getRequestId() {
    return myRequestId;
  }

  public String getCommand() {
    return myCommand;
  }

  @Override
  public boolean isSuccessResponse() {
    // Plain responses count as successful; ErrorResponse overrides this to return false.
    return true;
  }

  @Override
  public String toString() {
    return myCommand + " #" + myRequestId;
  }
}
