package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;

import org.jdom.Element;

/**
 * A &lt;notify&gt; packet of a kind the IDE does not handle; kept by name so it can be logged.
 */
public class PhpUnknownNotification extends DbgpInputMessage {
  private String myName;

  @Override
  public DbgpInputMessage deserialize(Element packet) {
    // Null when the packet has no name attribute, so toString then prints "notify null".
    myName = packet.getAttributeValue(DbgpUtil.ATTR_NAME);
    return this;
  }

  @Override
  public String toString() {
    return "notify " + myName;
  }
}
