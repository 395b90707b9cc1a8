package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

/**
 * Where the engine placed a breakpoint.
 */
public abstract class DbgpBreakpointPosition {
  /**
   * A line in a file; the line is 0-based.
   */
  public static class DbgpLineBreakpointPosition extends DbgpBreakpointPosition {
    private final String myFileUrl;
    private final int myLine;

    public DbgpLineBreakpointPosition(@NotNull String fileUrl, int line) {
      myFileUrl = fileUrl;
      myLine = line;
    }

    @NotNull
    public String getFileUrl() {
      return myFileUrl;
    }

    public int getLine() {
      return myLine;
    }

    @Override
    public String toString() {
      return myFileUrl + ":" + (myLine + 1);
    }
  }
}
