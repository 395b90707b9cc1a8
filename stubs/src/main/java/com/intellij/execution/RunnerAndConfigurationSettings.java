// Stand-in for the platform's RunnerAndConfigurationSettings: a run configuration as the run manager keeps it.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;

import org.jetbrains.annotations.NotNull;

public final class RunnerAndConfigurationSettings {
  private final RunConfiguration myConfiguration;
  private boolean myShared;

  public RunnerAndConfigurationSettings(@NotNull RunConfiguration configuration) {
    myConfiguration = configuration;
  }

  @NotNull
  public RunConfiguration getConfiguration() {
    return myConfiguration;
  }

  public String getName() {
    return myConfiguration.getName();
  }

  /** Whether the configuration is stored in the project's shared files (else in the user's workspace). */
  public boolean isShared() {
    return myShared;
  }

  public void setShared(boolean shared) {
    myShared = shared;
  }
}
