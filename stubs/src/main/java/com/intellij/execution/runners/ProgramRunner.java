// Stand-in for the platform's ProgramRunner: runs profiles of some kinds for some executors.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;

import org.jetbrains.annotations.NotNull;

public interface ProgramRunner<Settings extends RunnerSettings> {
  @NotNull
  String getRunnerId();

  boolean canRun(@NotNull String executorId, @NotNull RunProfile profile);

  void execute(@NotNull ExecutionEnvironment environment) throws ExecutionException;

  /** The runner's own settings for a configuration: none by default. */
  default @org.jetbrains.annotations.Nullable Settings createConfigurationData(
    @NotNull com.intellij.execution.configurations.ConfigurationInfoProvider settingsProvider) {
    return null;
  }
}
