package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The answer to SetProtocolRequest (type 11000): the request's id and the protocol version the debugger will
 * speak, which is its own newest when it does not know the one asked for.
 */
public class SetProtocolResponse extends ZendDebugResponse {
  private int myProtocolId;

  @Override
  public ZendDebugInputMessage deserialize(DataInputStream in) throws IOException {
    // This answer is read in full here. It holds the request id and then the version, with no
    // status field.
    myRequestId = in.readInt();
    myProtocolId = in.readInt();
    return this;
  }

  public int getProtocolId() {
    return myProtocolId;
  }

  /**
   * The IDE asks for version 5 at least, so a debugger that answers with an older version cannot serve it.
   */
  @Override
  public boolean isSuccessResponse() {
    // For example, an answer of a version below PROTOCOL_V5 counts as a failure, even though the
    // debugger replied.
    return myProtocolId >= ZendDebugUtil.PROTOCOL_V5;
  }
}
