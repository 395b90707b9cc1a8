package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The script is about to run a file, named here; the debugger waits for ContinueProcessFileNotification (type 2009).
 */
public class StartProcessFileNotification extends ZendDebugInputMessage {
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
