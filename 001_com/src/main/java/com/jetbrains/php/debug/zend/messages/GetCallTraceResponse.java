package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The answer to GetCallTraceRequest (type 11013): the script's calls in the order they were made, each with
 * the id of the file it was made in, its line, the function called, its depth and its time in seconds.
 */
public class GetCallTraceResponse extends ZendDebugResponse {
  private final List<Call> myCalls = new ArrayList<>();

  @Override
  protected void deserializeParameters(DataInputStream in) throws IOException {
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      // Reads by argument order: file id, line, function name, depth, then time as an 8-byte
      // double.
      myCalls.add(new Call(in.readInt(), in.readInt(), ZendDebugUtil.readString(in), in.readInt(), in.readDouble()));
    }
  }

  /**
   * Writes the same fields in the same order that deserializeParameters reads. Changing one side
   * means changing the other.
   */
  public void serialize(DataOutputStream out) throws IOException {
    // The header goes first, as it does for every message.
    serializeHeader(out);
    out.writeInt(myCalls.size());
    for (Call call : myCalls) {
      out.writeInt(call.scriptId());
      out.writeInt(call.lineNumber());
      ZendDebugUtil.writeString(out, call.functionName());
      out.writeInt(call.depth());
      out.writeDouble(call.timeS());
    }
  }

  @NotNull
  public List<Call> getCalls() {
    return myCalls;
  }

  public record Call(int scriptId, int lineNumber, String functionName, int depth, double timeS) {
  }

  @Override
  public String toString() {
    return super.toString() + " " + myCalls;
  }
}
