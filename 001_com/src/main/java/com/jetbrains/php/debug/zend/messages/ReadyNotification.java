package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The script has stopped (type 2003): at a breakpoint, after a step, or on its first line. Carries the
 * file and the one-based line it stopped at.
 */
public class ReadyNotification extends ZendDebugInputMessage {
  private String myFileName = "";
  private int myLineNumber;

  @Override
  public ZendDebugInputMessage deserialize(DataInputStream in) throws IOException {
    myFileName = ZendDebugUtil.readString(in);
    // The file is read before the line. The line is one-based.
    myLineNumber = in.readInt();
    return this;
  }

  @NotNull
  public String getFileName() {
    return myFileName;
  }

  public int getLineNumber() {
    return myLineNumber;
  }

  @Override
  public String toString() {
    return "ReadyNotification " + myFileName + ":" + myLineNumber;
  }
}
