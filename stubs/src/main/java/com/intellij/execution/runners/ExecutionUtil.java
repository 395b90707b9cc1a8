// Stand-in for the platform's ExecutionUtil: runs a run configuration (with the registered runner that takes it, else, for
// Run, as the platform's plain run does), or again the way it was run.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;

import org.jetbrains.annotations.NotNull;

public final class ExecutionUtil {
  private ExecutionUtil() {
  }

  /** Runs the configuration with the executor through the registered runner that takes it; none, or a failure to start, is logged. */
  public static void runConfiguration(@NotNull com.intellij.execution.RunnerAndConfigurationSettings configuration,
                                      @NotNull com.intellij.execution.Executor executor) {
    com.intellij.execution.configurations.RunConfiguration profile = configuration.getConfiguration();
    for (ProgramRunner<?> runner : com.intellij.openapi.extensions.ExtensionPointName.<ProgramRunner<?>>create("com.intellij.programRunner").getExtensionList()) {
      if (runner.canRun(executor.getId(), profile)) {
        restart(new ExecutionEnvironment(executor, runner, profile, profile.getProject()));
        return;
      }
    }
    if (BASIC_RUNNER.canRun(executor.getId(), profile)) {
      restart(new ExecutionEnvironment(executor, BASIC_RUNNER, profile, profile.getProject()));
      return;
    }
    Logger.getInstance(ExecutionUtil.class).warn("no runner runs " + profile.getName() + " with " + executor.getId());
  }

  /** The platform's plain Run of a profile no other runner takes: the state executed, its run content shown, its process started. */
  private static final ProgramRunner<?> BASIC_RUNNER = new GenericProgramRunner<com.intellij.execution.configurations.RunnerSettings>() {
    @Override
    public @NotNull String getRunnerId() {
      return "Run";
    }

    @Override
    public boolean canRun(@NotNull String executorId, @NotNull com.intellij.execution.configurations.RunProfile profile) {
      return com.intellij.execution.executors.DefaultRunExecutor.EXECUTOR_ID.equals(executorId);
    }

    @Override
    protected com.intellij.execution.ui.RunContentDescriptor doExecute(@NotNull com.intellij.execution.configurations.RunProfileState state,
                                                                       @NotNull ExecutionEnvironment environment) throws ExecutionException {
      com.intellij.execution.ExecutionResult result = state.execute(environment.getExecutor(), this);
      return result == null ? null : new RunContentBuilder(result, environment).showRunContent(environment.getContentToReuse());
    }
  };

  /** Runs the environment's configuration again with its runner; a failure to start is logged. */
  public static void restart(@NotNull ExecutionEnvironment environment) {
    try {
      // The platform first stops the run in the reused tab; nothing is stopped here.
      environment.getRunner().execute(environment);
    }
    catch (ExecutionException e) {
      Logger.getInstance(ExecutionUtil.class).warn("cannot restart " + environment.getRunProfile(), e);
    }
  }
}
