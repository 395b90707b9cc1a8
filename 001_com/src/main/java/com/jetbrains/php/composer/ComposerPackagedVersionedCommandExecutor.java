package com.jetbrains.php.composer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.php.composer.actions.ComposerActionCommandExecutor;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Composer command for one package at an optional version (require, update, remove, create-project), run as a
 * background task in the given folder.
 */
public abstract class ComposerPackagedVersionedCommandExecutor extends ComposerActionCommandExecutor {
  protected final @NotNull String myPackageName;
  protected final @Nullable String myVersion;

  public ComposerPackagedVersionedCommandExecutor(@NotNull Project project,
                                                  @NotNull String packageName,
                                                  @Nullable String version,
                                                  @NotNull String workingDir,
                                                  @Nullable String commandLineOptions,
                                                  @NotNull ComposerExecution execution,
                                                  @Nullable ComposerActionStatistics actionStatistics,
                                                  boolean reportInEventLog) {
    super(project, workingDir, execution, commandLineOptions, actionStatistics, reportInEventLog, false);
    myPackageName = packageName;
    myVersion = version;
  }

  /**
   * What the command does, for the log's summaries: its action's name and the package, e.g. "install vendor/package".
   */
  protected @NlsSafe @NotNull String getPresentableCommandDescription() {
    // The version is not included. Example: action "require" and package "vendor/package" give
    // "require vendor/package".
    return getActionName() + " " + myPackageName;
  }
}
