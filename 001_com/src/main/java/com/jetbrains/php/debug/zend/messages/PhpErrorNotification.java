/*
 * Reads a PHP error report from the debugger. deserialize takes four fields in wire order (an int
 * level, the file string, an int line and the message string), and the getters hand them out
 * afterwards.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A PHP error the script raised (type 2006): its level (E_* flag, see ZendDebugUtil.getErrorName), file,
 * line and message.
 */
public class PhpErrorNotification extends ZendDebugInputMessage {
  private int myErrorType;
  private String myFilename = "";
  private int myLineNumber;
  private String myText = "";

  @Override
  public ZendDebugInputMessage deserialize(DataInputStream in) throws IOException {
    // These reads must follow the order the debugger writes; swapping any two would misread every
    // field after them.
    myErrorType = in.readInt();
    myFilename = ZendDebugUtil.readString(in);
    myLineNumber = in.readInt();
    myText = ZendDebugUtil.readString(in);
    return this;
  }

  public int getErrorType() {
    return myErrorType;
  }

  @NotNull
  public String getFilename() {
    return myFilename;
  }

  public int getLineNumber() {
    return myLineNumber;
  }

  @NotNull
  public String getText() {
    return myText;
  }

  @Override
  public String toString() {
    return "PhpErrorNotification " + myErrorType + " " + myFilename + ":" + myLineNumber + " " + myText;
  }
}
