// Stand-in for the platform's PtyCommandLine: a command line meant to run in a pseudo-terminal. No terminal emulation is here, so it is
// off (isEnabled) and runs as a plain process.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

public class PtyCommandLine extends GeneralCommandLine {
  private int myInitialColumns = -1;
  private boolean myConsoleMode = true;

  public static boolean isEnabled() {
    return false;
  }

  @NotNull
  public PtyCommandLine withInitialColumns(int columns) {
    myInitialColumns = columns;
    return this;
  }

  @NotNull
  public PtyCommandLine withConsoleMode(boolean consoleMode) {
    myConsoleMode = consoleMode;
    return this;
  }
}
