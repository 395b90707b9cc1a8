package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A header the script sent (type 2008).
 */
public class HeaderOutputNotification extends ZendDebugInputMessage {
  private String myText = "";

  @Override
  public ZendDebugInputMessage deserialize(DataInputStream in) throws IOException {
    myText = ZendDebugUtil.readString(in);
    return this;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " " + myText;
  }
}
