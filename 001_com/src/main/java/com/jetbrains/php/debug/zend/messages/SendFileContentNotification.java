package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The IDE's answer to GetFileContentNotification (type 11001): the question's request id, a status
 * (STATUS_OK, or STATUS_NOT_FOUND with no content) and the file's bytes.
 */
public class SendFileContentNotification extends ZendDebugOutputMessage {
  public static final int STATUS_OK = 0;
  /**
   * The code sent when the file cannot be given. The content then carries no bytes.
   */
  public static final int STATUS_NOT_FOUND = -1;

  private final int myRequestId;
  private final int myStatus;
  private final byte[] myContent;

  public SendFileContentNotification(int requestId, int status, byte[] content) {
    myRequestId = requestId;
    myStatus = status;
    // The array is kept, not copied. It must not be null, because toString reads its length.
    myContent = content;
  }

  @Override
  public int getType() {
    return 11001;
  }

  @Override
  protected void serializeParameters(DataOutputStream out) throws IOException {
    // Wire order is request id, status, then the content as a length-prefixed byte string.
    out.writeInt(myRequestId);
    out.writeInt(myStatus);
    ZendDebugUtil.writeStringAsBytes(out, myContent);
  }

  @Override
  public String toString() {
    return "SendFileContentNotification#" + myRequestId + " status " + myStatus + ", " + myContent.length + " bytes";
  }
}
