package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.connection.OutputMessage;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message the IDE sends to the debugger: its 2-byte type, then its fields.
 */
public abstract class ZendDebugOutputMessage implements OutputMessage, ZendDebugMessage {
  public abstract int getType();

  /**
   * Writes the 2-byte type and then the fields. A message that adds no fields is the type alone.
   */
  public void serialize(DataOutputStream out) throws IOException {
    out.writeShort(getType());
    serializeParameters(out);
  }

  /**
   * Subclasses with fields override this. It runs after the header is written.
   */
  protected void serializeParameters(DataOutputStream out) throws IOException {
  }
}
