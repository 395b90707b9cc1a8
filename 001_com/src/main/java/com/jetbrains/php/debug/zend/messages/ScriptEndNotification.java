package com.jetbrains.php.debug.zend.messages;

import java.io.DataInputStream;

/**
 * The script has ended (type 2002); the debugger still answers requests until the session is closed.
 */
public class ScriptEndNotification extends ZendDebugInputMessage {
  @Override
  public ZendDebugInputMessage deserialize(DataInputStream in) {
    // No fields follow the type, so nothing is read from the stream.
    return this;
  }

  @Override
  public String toString() {
    return "ScriptEndNotification";
  }
}
