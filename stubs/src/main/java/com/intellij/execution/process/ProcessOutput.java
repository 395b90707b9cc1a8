// Stand-in for the platform's ProcessOutput: the captured output and exit code of a finished process.
package com.intellij.execution.process;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ProcessOutput {
  private final StringBuilder myStdout = new StringBuilder();
  private final StringBuilder myStderr = new StringBuilder();
  private int myExitCode = -1;
  private boolean myTimeout;
  private boolean myCancelled;

  public ProcessOutput() {
  }

  public ProcessOutput(@NotNull String stdout, @NotNull String stderr, int exitCode, boolean timeout, boolean cancelled) {
    myStdout.append(stdout);
    myStderr.append(stderr);
    myExitCode = exitCode;
    myTimeout = timeout;
    myCancelled = cancelled;
  }

  public synchronized void appendStdout(String text) {
    myStdout.append(text);
  }

  public synchronized void appendStderr(String text) {
    myStderr.append(text);
  }

  @NotNull
  public synchronized String getStdout() {
    return myStdout.toString();
  }

  @NotNull
  public synchronized String getStderr() {
    return myStderr.toString();
  }

  @NotNull
  public List<String> getStdoutLines() {
    String stdout = getStdout();
    // Inner blank lines stay ("a\n\nb" gives three) and a lone \r doesn't split, unlike the
    // platform, which drops empty lines and splits on \r too.
    return stdout.isEmpty() ? List.of() : Arrays.asList(stdout.split("\r?\n"));
  }

  public int getExitCode() {
    return myExitCode;
  }

  public void setExitCode(int exitCode) {
    myExitCode = exitCode;
  }

  public boolean isTimeout() {
    return myTimeout;
  }

  public void setTimeout() {
    myTimeout = true;
  }

  public boolean isCancelled() {
    return myCancelled;
  }

  public void setCancelled() {
    myCancelled = true;
  }

  @Override
  public String toString() {
    return "exit code " + myExitCode + ", stdout: " + getStdout() + ", stderr: " + getStderr();
  }
}
