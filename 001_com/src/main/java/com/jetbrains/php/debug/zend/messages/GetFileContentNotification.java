package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The debugger asks the IDE for a file's content (type 10001): a request id, which the answer
 * (SendFileContentNotification) repeats, and the file's name on the debugger's machine.
 */
public class GetFileContentNotification extends ZendDebugInputMessage {
  private int myRequestId;
  private String myFileName = "";

  @Override
  public ZendDebugInputMessage deserialize(DataInputStream in) throws IOException {
    // Kept for SendFileContentNotification, which must repeat it so the debugger can match the
    // answer to this question.
    myRequestId = in.readInt();
    myFileName = ZendDebugUtil.readString(in);
    return this;
  }

  public int getRequestId() {
    return myRequestId;
  }

  @NotNull
  public String getFileName() {
    return myFileName;
  }

  @Override
  public String toString() {
    // Uses the runtime class, so GetFileContentFastNotification logs under its own name.
    return getClass().getSimpleName() + "#" + myRequestId + " " + myFileName;
  }
}
