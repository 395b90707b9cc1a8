package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.composer.execution.ComposerExecution;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Runs one Composer command in a folder through the project's Composer execution and waits for it; cancelling the
 * progress indicator stops the process.
 */
public class ComposerCommandRunner {
  /**
   * The longest a wait blocks before the indicator is checked again, so a cancel takes effect
   * within about 100 ms.
   */
  private static final long CANCEL_CHECK_MILLIS = 100;

  private final ComposerExecution myExecution;
  private final Project myProject;
  private final String myWorkingDir;
  private final ProgressIndicator myIndicator;

  public ComposerCommandRunner(@NotNull ComposerExecution execution, @NotNull Project project, @NotNull String workingDir,
                               @NotNull ProgressIndicator indicator) {
    myExecution = execution;
    myProject = project;
    myWorkingDir = workingDir;
    myIndicator = indicator;
  }

  /** Runs the command (Composer's arguments), with the listener on its process. */
  public @NotNull ExecutionResult runCommand(@NotNull List<String> command, @NotNull ProcessListener listener) {
    ProcessHandler handler;
    try {
      // The displayed command text is the arguments joined with single spaces, with no quoting.
      // Only the list is passed as the command.
      handler = myExecution.createProcessHandler(myProject, myWorkingDir, command, String.join(" ", command));
    }
    catch (ExecutionException e) {
      // A process that cannot start is reported in the result rather than thrown. With no handler,
      // isSuccess is false.
      return new ExecutionResult(null, e, false);
    }
    // The listener is added before startNotify, so it sees all of the process's output.
    handler.addProcessListener(listener);
    handler.startNotify();
    boolean cancelled = false;
    while (!handler.waitFor(CANCEL_CHECK_MILLIS)) {
      if (myIndicator.isCanceled()) {
        myExecution.cancelProcess(handler);
        // Wait without a timeout, so the returned handler's process has ended even after a cancel.
        handler.waitFor();
        cancelled = true;
        break;
      }
    }
    return new ExecutionResult(handler, null, cancelled);
  }

  /** How a run ended: its process (none if it could not start), the error that stopped it, whether it was cancelled. */
  public static final class ExecutionResult {
    private final @Nullable ProcessHandler myProcessHandler;
    public final @Nullable ExecutionException myException;
    public final boolean myProgressIndicatorCancelled;

    ExecutionResult(@Nullable ProcessHandler processHandler, @Nullable ExecutionException exception, boolean cancelled) {
      myProcessHandler = processHandler;
      myException = exception;
      myProgressIndicatorCancelled = cancelled;
    }

    public @Nullable ProcessHandler getProcessHandler() {
      return myProcessHandler;
    }

    /** Whether the process ran to the end with exit code 0. */
    public boolean isSuccess() {
      // An error, a cancel or no process means failure, whatever the exit code.
      if (myException != null || myProgressIndicatorCancelled || myProcessHandler == null) return false;
      Integer exitCode = myProcessHandler.getExitCode();
      // No exit code yet means the process has not ended, which counts as failure.
      return exitCode != null && exitCode == 0;
    }
  }
}
