// Stand-in for the platform's AsyncProgramRunner: runs a profile whose content comes later: its state is made and
// handed to the runner's execute, and once the promise gives the content its process is started.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.RunContentDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;

public abstract class AsyncProgramRunner<Settings extends RunnerSettings> implements ProgramRunner<Settings> {
  @Override
  public void execute(@NotNull ExecutionEnvironment environment) throws ExecutionException {
    RunProfileState state = environment.getRunProfile().getState(environment.getExecutor(), environment);
    if (state == null) return;
    // Only the process is started here; the platform also shows the content.
    execute(environment, state).onSuccess(descriptor -> {
      ProcessHandler handler = descriptor != null ? descriptor.getProcessHandler() : null;
      if (handler != null && !handler.isStartNotified()) handler.startNotify();
    });
  }

  protected abstract @NotNull Promise<RunContentDescriptor> execute(@NotNull ExecutionEnvironment environment, @NotNull RunProfileState state)
    throws ExecutionException;
}
