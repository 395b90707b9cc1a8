/*
 * Reads and writes the profiler's figures for one file's functions. The file id comes first, then
 * a count, then for each function its name, line, call count, total time and own time. serialize
 * writes the same fields after the header in the same order that deserializeParameters reads them,
 * so the two stay symmetric. Only the name, line and total time have getters; the call count and
 * own time appear only in the serialized form and in toString.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The answer to GetScriptProfilerInfoRequest (type 11012): the file's id, then for each function of the
 * file its name, line, how often it was called, and its total and own time in seconds.
 */
public class GetScriptProfilerInfoResponse extends ZendDebugResponse {
  private int myScriptId;
  /**
   * Filled by deserializeParameters in the order the debugger listed the functions, and written
   * back in that same order.
   */
  private final List<FunctionInfo> myFunctionInfos = new ArrayList<>();

  @Override
  protected void deserializeParameters(DataInputStream in) throws IOException {
    myScriptId = in.readInt();
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      // Java evaluates constructor arguments left to right, so the name, line, count and the two
      // times are taken from the stream in exactly its order. Reordering the arguments would
      // misread every entry.
      myFunctionInfos.add(new FunctionInfo(ZendDebugUtil.readString(in), in.readInt(), in.readInt(), in.readDouble(), in.readDouble()));
    }
  }

  public void serialize(DataOutputStream out) throws IOException {
    serializeHeader(out);
    out.writeInt(myScriptId);
    // The count must come before the entries, because the reader loops over that many functions.
    out.writeInt(myFunctionInfos.size());
    for (FunctionInfo info : myFunctionInfos) {
      // The field order here must match the read order above: name, line, count, total time, own
      // time.
      ZendDebugUtil.writeString(out, info.myFunctionName);
      out.writeInt(info.myLineNumber);
      out.writeInt(info.myInvocationCount);
      out.writeDouble(info.myTotalTimeS);
      out.writeDouble(info.myOwnTimeS);
    }
  }

  @NotNull
  public List<FunctionInfo> getFunctionInfos() {
    return myFunctionInfos;
  }

  public static final class FunctionInfo {
    private final String myFunctionName;
    private final int myLineNumber;
    private final int myInvocationCount;
    private final double myTotalTimeS;
    private final double myOwnTimeS;

    public FunctionInfo(@NotNull String functionName, int lineNumber, int invocationCount, double totalTimeS, double ownTimeS) {
      myFunctionName = functionName;
      myLineNumber = lineNumber;
      myInvocationCount = invocationCount;
      myTotalTimeS = totalTimeS;
      myOwnTimeS = ownTimeS;
    }

    @NotNull
    public String getFunctionName() {
      return myFunctionName;
    }

    public int getLineNumber() {
      return myLineNumber;
    }

    public double getTotalTimeS() {
      return myTotalTimeS;
    }

    @Override
    public String toString() {
      return myFunctionName + ":" + myLineNumber + " x" + myInvocationCount + " " + myTotalTimeS + "s (own " + myOwnTimeS + "s)";
    }
  }

  @Override
  public String toString() {
    return super.toString() + " script " + myScriptId + " " + myFunctionInfos;
  }
}
