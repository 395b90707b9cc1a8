package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.connection.Request;

import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A command to the debugger: its type, the 4-byte request id, then its fields. The debugger answers with
 * a response of type R carrying the same id; a response's type is the request's type plus 1000.
 */
public abstract class ZendDebugRequest<R extends ZendDebugResponse> extends ZendDebugOutputMessage implements Request<R> {
  private int myRequestId;
  private int myTimeout;
  private Runnable myOnTimeout;

  /**
   * Replaces the base layout so the 4-byte id goes between the type and the fields. Set the id
   * before this runs, or 0 is sent.
   */
  @Override
  public void serialize(DataOutputStream out) throws IOException {
    out.writeShort(getType());
    out.writeInt(myRequestId);
    serializeParameters(out);
  }

  @Override
  public int getRequestId() {
    return myRequestId;
  }

  @Override
  public void setRequestId(int requestId) {
    myRequestId = requestId;
  }

  @Override
  public int getTimeout() {
    return myTimeout;
  }

  @Override
  public Runnable getOnTimeout() {
    return myOnTimeout;
  }

  /**
   * The timeout and its callback are always set together, so a request with a timeout also has its
   * callback.
   */
  @Override
  public void setTimeout(int timeout, @NotNull Runnable onTimeout) {
    myTimeout = timeout;
    myOnTimeout = onTimeout;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "#" + myRequestId;
  }
}
