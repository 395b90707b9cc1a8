package com.jetbrains.php.debug.xdebug.dbgp.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One &lt;stack&gt; entry of a stack_get response; the line is 0-based.
 */
public class DbgpStackFrame {
  private final int myLevel;
  private final String myRemoteFileUrl;
  private final int myLine;
  private final String myFunctionName;

  public DbgpStackFrame(int level, @NotNull String remoteFileUrl, int line, @Nullable String functionName) {
    myLevel = level;
    myRemoteFileUrl = remoteFileUrl;
    myLine = line;
    myFunctionName = functionName;
  }

  public int getLevel() {
    return myLevel;
  }

  @NotNull
  public String getRemoteFileUrl() {
    return myRemoteFileUrl;
  }

  public int getLine() {
    return myLine;
  }

  @Nullable
  public String getFunctionName() {
    return myFunctionName;
  }
}
