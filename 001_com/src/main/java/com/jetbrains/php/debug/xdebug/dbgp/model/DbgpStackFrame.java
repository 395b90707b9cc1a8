/*
 * Plain value object for one stack entry. The fields are public and final, and the getters return
 * the same values.
 */
package com.jetbrains.php.debug.xdebug.dbgp.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One &lt;stack&gt; entry of a stack_get response; the line is 0-based.
 */
public class DbgpStackFrame {
  public final int level;
  public final String remoteFileUrl;
  public final int line;
  public final String functionName;

  public DbgpStackFrame(int level, @NotNull String remoteFileUrl, int line, @Nullable String functionName) {
    this.level = level;
    this.remoteFileUrl = remoteFileUrl;
    this.line = line;
    // The function name may be null, while the file URL may not.
    this.functionName = functionName;
  }

  @NotNull
  public String getRemoteFileUrl() {
    return remoteFileUrl;
  }

  public int getLine() {
    return line;
  }

  @Nullable
  public String getFunctionName() {
    return functionName;
  }
}
