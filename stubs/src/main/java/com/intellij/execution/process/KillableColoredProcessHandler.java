// Stand-in for the platform's KillableColoredProcessHandler: a process handler whose output may be coloured (no colours here).
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

import org.jetbrains.annotations.NotNull;

public class KillableColoredProcessHandler extends OSProcessHandler {
  public KillableColoredProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine);
  }
}
