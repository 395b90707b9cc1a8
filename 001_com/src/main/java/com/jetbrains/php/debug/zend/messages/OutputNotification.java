package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Output the script printed (type 2004).
 */
public class OutputNotification extends ZendDebugInputMessage {
  private String myText = "";

  @Override
  public ZendDebugInputMessage deserialize(DataInputStream in) throws IOException {
    myText = ZendDebugUtil.readString(in);
    return this;
  }

  @NotNull
  public String getText() {
    return myText;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " " + myText;
  }
}
