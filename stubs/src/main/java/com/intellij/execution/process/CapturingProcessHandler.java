// Stand-in for the platform's CapturingProcessHandler: runs a process to its end and collects its output.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;

public class CapturingProcessHandler extends OSProcessHandler {
  private final ProcessOutput myOutput = new ProcessOutput();

  public CapturingProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine);
    addProcessListener(createProcessAdapter(myOutput));
  }

  /** The listener that collects the process's output into the given one. */
  protected CapturingProcessAdapter createProcessAdapter(ProcessOutput processOutput) {
    return new CapturingProcessAdapter(processOutput);
  }

  @NotNull
  public ProcessOutput runProcess() {
    startNotify();
    waitFor();
    return myOutput;
  }

  /**
   * Waits at most timeoutInMilliseconds (none when not positive), then destroys the process and marks the output as timed out.
   */
  @NotNull
  public ProcessOutput runProcess(int timeoutInMilliseconds) {
    if (timeoutInMilliseconds <= 0) return runProcess();
    startNotify();
    if (!waitFor(timeoutInMilliseconds)) {
      myOutput.setTimeout();
      destroyProcess();
      waitFor();
    }
    return myOutput;
  }

  /**
   * Runs until the process ends or the indicator is cancelled; a cancelled run destroys the process.
   */
  @NotNull
  public ProcessOutput runProcessWithProgressIndicator(@NotNull ProgressIndicator indicator) {
    startNotify();
    while (!waitFor(100)) {
      if (indicator.isCanceled()) {
        myOutput.setCancelled();
        destroyProcess();
        waitFor();
        break;
      }
    }
    return myOutput;
  }
}
