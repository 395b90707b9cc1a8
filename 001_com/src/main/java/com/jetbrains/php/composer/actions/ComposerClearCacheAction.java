/*
 * Runs Composer's clear-cache command for the current composer.json. doPerformAction gets the
 * project's Composer execution setup from ComposerDataService and builds an executor through
 * createExecutor, then starts it. That executor is a WithConfig subclass that supplies the command
 * name, summary messages, titles and a rerun generator. The generator stores only the config
 * file's path; on rerun it finds the file again, checks that it exists and builds a new executor
 * the same way, tagged with the place "ComposerLogRerun".
 */
package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerClearCacheAction extends ComposerAbstractAction {
  @NonNls public static final String ID = "ComposerClearCacheAction";
  public static final String COMMAND_NAME = "clear-cache";

  @Override
  protected void doPerformAction(@NotNull final Project project, @NotNull final VirtualFile configFile, @NotNull String placeForStatistics) {
    final ComposerExecution composerExecution = ComposerDataService.getInstance(project).getComposerExecution();
    // The options are passed as one string and are the same on every run from this action.
    ComposerCommandExecutor command =
      createExecutor(project, composerExecution, configFile, "--no-interaction --ansi --verbose", placeForStatistics);
    command.execute();
  }


  @Override
  public String getCommand() {
    return COMMAND_NAME;
  }

  protected static @NotNull ComposerCommandExecutor createExecutor(
    @NotNull Project project,
    @NotNull ComposerExecution composerExecution,
    @NotNull final VirtualFile configFile,
    @Nullable String commandLineOptions,
    @NotNull String placeForStatistics
  ) {
    // The statistics record carries the CLEAR_CACHE action and the place that started the run, so
    // reruns are counted under their own place.
    final ComposerActionStatistics statistics = ComposerActionStatistics.create(ComposerActionStatistics.Action.CLEAR_CACHE, placeForStatistics);
    return new ComposerActionCommandExecutor.WithConfig(project, composerExecution, configFile, commandLineOptions, statistics, true, false) {
      @Override
      protected @NotNull List<String> getBasicCommand() {
        // Only the command name is given here; the options string goes to the WithConfig
        // constructor separately.
        return Collections.singletonList(COMMAND_NAME);
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        // Keeps the path string instead of the VirtualFile, so a rerun looks the file up again
        // rather than using a handle that may no longer be valid.
        final String configFilePath = configFile.getPath();
        return createExecutorGenerator(myExecution, configFilePath, commandLineOptions);
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        // These summaries are fixed English strings, unlike the progress and task titles, which
        // come from the message bundle.
        return new ComposerLogMessageBuilder.SummaryMessage("Composer cache is successfully cleared.");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Composer failed to clear cache.");
      }

      @Override
      protected @Nls String getProgressTitle() {
        return PhpBundle.message("clearing.cache");
      }

      @Override
      protected @NlsSafe String getActionName() {
        return COMMAND_NAME;
      }

      @Override
      protected @NotNull @Nls(capitalization = Nls.Capitalization.Title) String getTaskTitle() {
        return PhpBundle.message("composer.clearing.cache.action.name");
      }
    };
  }

  /**
   * The generated function finds the file at call time and passes the lookup result to
   * checkFileExists before building the new executor. It keeps the original execution setup and
   * options.
   */
  private static @NotNull ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createExecutorGenerator(@NotNull ComposerExecution composerExecution,
                                                                                                                                 @NotNull String configFilePath,
                                                                                                                                 @Nullable String commandLineOptions) {
    return project -> {
      final VirtualFile configFileNow = LocalFileSystem.getInstance().findFileByPath(configFilePath);
      ComposerCommandExecutor.checkFileExists(configFilePath, configFileNow);

      // Reruns are reported under the fixed place "ComposerLogRerun" instead of the place of the
      // first run.
      return createExecutor(project, composerExecution, configFileNow, commandLineOptions, "ComposerLogRerun");
    };
  }
}
