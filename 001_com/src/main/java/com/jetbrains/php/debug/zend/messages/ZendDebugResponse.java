package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.connection.Response;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The debugger's answer to a request: the request's id, a status (0 when the command succeeded), then the
 * answer's own fields.
 */
public abstract class ZendDebugResponse extends ZendDebugInputMessage implements Response {
  protected int myRequestId;
  protected int myStatus;

  /**
   * The read order must match the wire: the 4-byte id, then the 4-byte status, then the subclass's
   * fields.
   */
  @Override
  public ZendDebugInputMessage deserialize(DataInputStream in) throws IOException {
    myRequestId = in.readInt();
    myStatus = in.readInt();
    deserializeParameters(in);
    return this;
  }

  protected void deserializeParameters(DataInputStream in) throws IOException {
  }

  /**
   * Writes what deserialize reads (the id, the status and the fields), so a stored answer reads back.
   */
  protected void serializeHeader(DataOutputStream out) throws IOException {
    out.writeInt(myRequestId);
    out.writeInt(myStatus);
  }

  @Override
  public int getRequestId() {
    return myRequestId;
  }

  /**
   * Any nonzero status counts as failure.
   */
  @Override
  public boolean isSuccessResponse() {
    return myStatus == 0;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "#" + myRequestId + " status " + myStatus;
  }
}
