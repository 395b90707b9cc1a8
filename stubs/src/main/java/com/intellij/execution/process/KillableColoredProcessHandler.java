// Stand-in for the platform's KillableColoredProcessHandler: a process handler whose output may be coloured (no colours here).
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

import org.jetbrains.annotations.NotNull;

/**
 * Colour escape sequences reach listeners undecoded here; the platform decodes them.
 */
public class KillableColoredProcessHandler extends OSProcessHandler {
  private boolean myShouldKillProcessSoftly = true;

  public KillableColoredProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine);
  }

  /** Whether stopping asks the process to end (soft), or kills it and its children outright. */
  public void setShouldKillProcessSoftly(boolean shouldKillProcessSoftly) {
    myShouldKillProcessSoftly = shouldKillProcessSoftly;
  }

  public boolean shouldKillProcessSoftly() {
    return myShouldKillProcessSoftly;
  }

  @Override
  protected void destroyProcessImpl() {
    Process process = getProcess();
    if (myShouldKillProcessSoftly) {
      process.destroy();
    }
    else {
      process.descendants().forEach(ProcessHandle::destroyForcibly);
      process.destroyForcibly();
    }
  }
}
