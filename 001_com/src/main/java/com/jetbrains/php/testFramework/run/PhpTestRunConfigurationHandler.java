package com.jetbrains.php.testFramework.run;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A test framework's part of building the command that runs its tests: the executable (with the framework's version
 * when known), the option that names a configuration file, and the arguments that select the tests of each scope.
 */
public interface PhpTestRunConfigurationHandler {
  /**
   * version is null when the framework's version is not known.
   */
  void prepareCommand(@NotNull Project project, @NotNull PhpCommandSettings command, @NotNull String exe, @Nullable String version)
    throws ExecutionException;

  /**
   * The option that precedes the configuration file's path on the command line.
   */
  @NotNull
  String getConfigFileOption();

  void runType(@NotNull Project project, @NotNull PhpCommandSettings command, @NotNull String type, @NotNull String workingDirectory)
    throws ExecutionException;

  void runDirectory(@NotNull Project project, @NotNull PhpCommandSettings command, @NotNull String directory,
                    @NotNull String workingDirectory) throws ExecutionException;

  void runFile(@NotNull Project project, @NotNull PhpCommandSettings command, @NotNull String file, @NotNull String workingDirectory)
    throws ExecutionException;

  /**
   * methodName may be null; file is the test file to run from.
   */
  void runMethod(@NotNull Project project, @NotNull PhpCommandSettings command, @NotNull String file, @Nullable String methodName,
                 @NotNull String workingDirectory) throws ExecutionException;
}
