package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.connection.InputMessage;

import java.io.IOException;

import org.jdom.Element;

/**
 * A DBGP packet read from the engine; deserialize fills the message from the packet's XML root.
 */
public abstract class DbgpInputMessage implements InputMessage {
  public abstract DbgpInputMessage deserialize(Element packet) throws IOException;
}
