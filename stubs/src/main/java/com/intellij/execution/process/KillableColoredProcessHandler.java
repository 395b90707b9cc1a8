// Stand-in for the platform's KillableColoredProcessHandler: a process handler whose process can be killed (here: destroyed forcibly).
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

import org.jetbrains.annotations.NotNull;

public class KillableColoredProcessHandler extends OSProcessHandler {
  public KillableColoredProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine);
  }

  public void killProcess() {
    getProcess().destroyForcibly();
  }
}
