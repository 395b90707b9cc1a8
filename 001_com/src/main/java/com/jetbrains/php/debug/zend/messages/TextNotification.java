package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A notification from the debugger whose one field is a text.
 */
public abstract class TextNotification extends ZendDebugInputMessage {
  protected String myText = "";

  @Override
  public ZendDebugInputMessage deserialize(DataInputStream in) throws IOException {
    // The whole body is one string. Subclasses differ only by their type.
    myText = ZendDebugUtil.readString(in);
    return this;
  }

  @Override
  public String toString() {
    // Uses the runtime class, so each subclass logs under its own name.
    return getClass().getSimpleName() + " " + myText;
  }
}
