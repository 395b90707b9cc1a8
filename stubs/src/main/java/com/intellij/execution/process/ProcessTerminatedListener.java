// Stand-in for the platform's ProcessTerminatedListener: prints the exit code to a process's output when it ends.
package com.intellij.execution.process;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public final class ProcessTerminatedListener implements ProcessListener {
  private ProcessTerminatedListener() {
  }

  public static void attach(@NotNull ProcessHandler processHandler, Project project) {
    processHandler.addProcessListener(new ProcessTerminatedListener());
  }

  @Override
  public void processTerminated(@NotNull ProcessEvent event) {
    event.getProcessHandler().notifyTextAvailable("\nProcess finished with exit code " + event.getExitCode() + "\n",
                                                  ProcessOutputTypes.SYSTEM);
  }
}
