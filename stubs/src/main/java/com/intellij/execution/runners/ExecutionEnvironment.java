// Stand-in for the platform's ExecutionEnvironment: a profile to run, with its executor, runner and project.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

import org.jetbrains.annotations.NotNull;

public class ExecutionEnvironment extends UserDataHolderBase {
  private final Executor myExecutor;
  private final ProgramRunner<?> myRunner;
  private final RunProfile myRunProfile;
  private final Project myProject;

  public ExecutionEnvironment(@NotNull Executor executor, @NotNull ProgramRunner<?> runner, @NotNull RunProfile runProfile,
                              @NotNull Project project) {
    myExecutor = executor;
    myRunner = runner;
    myRunProfile = runProfile;
    myProject = project;
  }

  @NotNull
  public Executor getExecutor() {
    return myExecutor;
  }

  @NotNull
  public ProgramRunner<?> getRunner() {
    return myRunner;
  }

  @NotNull
  public RunProfile getRunProfile() {
    return myRunProfile;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  /** The runner's own settings for this run: none are kept here. */
  @org.jetbrains.annotations.Nullable
  public com.intellij.execution.configurations.RunnerSettings getRunnerSettings() {
    return null;
  }

  /** The run tab this run is to replace: none here, each run gets its own. */
  @org.jetbrains.annotations.Nullable
  public com.intellij.execution.ui.RunContentDescriptor getContentToReuse() {
    return null;
  }
}
