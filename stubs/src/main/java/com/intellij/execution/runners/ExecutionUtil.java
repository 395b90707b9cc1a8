// Stand-in for the platform's ExecutionUtil: runs a run configuration again the way it was run.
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
    Logger.getInstance(ExecutionUtil.class).warn("no runner runs " + profile.getName() + " with " + executor.getId());
  }

  /** Runs the environment's configuration again with its runner; a failure to start is logged. */
  public static void restart(@NotNull ExecutionEnvironment environment) {
    try {
      environment.getRunner().execute(environment);
    }
    catch (ExecutionException e) {
      Logger.getInstance(ExecutionUtil.class).warn("cannot restart " + environment.getRunProfile(), e);
    }
  }
}
