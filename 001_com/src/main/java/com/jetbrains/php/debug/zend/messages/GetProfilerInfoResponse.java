/*
 * Reads and writes the profiler's summary: the script path, the total time as a double, a count,
 * then an id and a path for each script. serialize writes the fields after the header in the same
 * order deserializeParameters reads them, so what it writes can be read back by this class. The
 * ids it carries are what GetScriptProfilerInfoRequest is built from.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * The answer to GetProfilerInfoRequest (type 11011): the profiled script's file, its total time in seconds
 * and the files it ran, each with the id that GetScriptProfilerInfoRequest asks for.
 */
public class GetProfilerInfoResponse extends ZendDebugResponse {
  private String myScriptFilePath = "";
  private double myTotalTimeS;
  /**
   * An empty array by default, so getScripts returns a non-null array before anything is read.
   */
  private Script[] myScripts = new Script[0];

  @Override
  protected void deserializeParameters(DataInputStream in) throws IOException {
    myScriptFilePath = ZendDebugUtil.readString(in);
    myTotalTimeS = in.readDouble();
    // The array is sized from the count in the stream; a count of 0 leaves it empty and the loop
    // does not run.
    myScripts = new Script[in.readInt()];
    for (int i = 0; i < myScripts.length; i++) {
      // Java evaluates arguments left to right, so the id is read before the path, matching the
      // stream order.
      myScripts[i] = new Script(in.readInt(), ZendDebugUtil.readString(in));
    }
  }

  public void serialize(DataOutputStream out) throws IOException {
    serializeHeader(out);
    ZendDebugUtil.writeString(out, myScriptFilePath);
    out.writeDouble(myTotalTimeS);
    // The count must precede the entries, as the reader sizes its array from it.
    out.writeInt(myScripts.length);
    for (Script script : myScripts) {
      out.writeInt(script.myId);
      ZendDebugUtil.writeString(out, script.myFilePath);
    }
  }

  @NotNull
  public String getScriptFilePath() {
    return myScriptFilePath;
  }

  public Script @NotNull [] getScripts() {
    return myScripts;
  }

  public static final class Script {
    private final int myId;
    private final String myFilePath;

    public Script(int id, @NotNull String filePath) {
      myId = id;
      myFilePath = filePath;
    }

    public int getId() {
      return myId;
    }

    @NotNull
    public String getFilePath() {
      return myFilePath;
    }

    @Override
    public String toString() {
      // Shows the script as id and path, for example "3:/var/www/index.php".
      return myId + ":" + myFilePath;
    }
  }

  @Override
  public String toString() {
    return super.toString() + " " + myScriptFilePath + " " + myTotalTimeS + "s " + Arrays.toString(myScripts);
  }
}
