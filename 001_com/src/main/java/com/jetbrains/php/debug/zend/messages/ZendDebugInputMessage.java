package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.connection.InputMessage;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A message the debugger sends to the IDE. ZendDebugUtil.readMessage reads the type and creates the message;
 * deserialize reads the fields that follow the type.
 */
public abstract class ZendDebugInputMessage implements InputMessage, ZendDebugMessage {
  /**
   * @return this message, its fields read
   */
  public abstract ZendDebugInputMessage deserialize(DataInputStream in) throws IOException;
}
