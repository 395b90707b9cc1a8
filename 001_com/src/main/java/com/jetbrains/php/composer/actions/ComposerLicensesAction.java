/*
 * Runs Composer's licenses command for one config file. The options are always the fixed verbose
 * default rather than per-project settings. doPerformAction fetches the project's Composer
 * execution and passes it to createExecutor. createExecutor builds an anonymous WithConfig
 * executor with the command, summaries, titles and action name, and it overrides no before- or
 * after-command hooks. getExecutorGenerator keeps the config path and options, so a rerun can
 * resolve the file again and build an equivalent executor.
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

public class ComposerLicensesAction extends ComposerAbstractAction {
  @NonNls public static final String ID = "ComposerLicensesAction";

  public static final String COMMAND_NAME = "licenses";

  @Override
  protected void doPerformAction(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull String placeForStatistics) {
    ComposerExecution composerExecution = ComposerDataService.getInstance(project).getComposerExecution();
    // DEFAULT_VERBOSE_COMMAND_LINE_OPTIONS is "--no-interaction --ansi --verbose". Because no
    // project settings are read, "--ignore-platform-reqs" is never added here, unlike install.
    ComposerCommandExecutor commandExecutor =
      createExecutor(project, composerExecution, configFile, ComposerOptionsManager.DEFAULT_VERBOSE_COMMAND_LINE_OPTIONS,
                     placeForStatistics);
    commandExecutor.execute();
  }

  @Override
  public String getCommand() {
    return COMMAND_NAME;
  }

  @NotNull
  protected static ComposerCommandExecutor createExecutor(@NotNull final Project project,
                                                          @NotNull final ComposerExecution execution,
                                                          @NotNull final VirtualFile configFile,
                                                          @Nullable String commandLineOptions,
                                                          @NotNull String placeForStatistics) {
    // placeForStatistics is @NotNull here, so every executor built by this method records LICENSES
    // statistics.
    ComposerActionStatistics actionStatistics =
      ComposerActionStatistics.create(ComposerActionStatistics.Action.LICENSES, placeForStatistics);

    // The two boolean flags are false and true here. Install's normal path passes true and false.
    // Their meaning is defined by WithConfig.
    return new ComposerActionCommandExecutor.WithConfig(project, execution, configFile, commandLineOptions, actionStatistics, false, true) {

      @Override
      protected @NotNull List<String> getBasicCommand() {
        return Collections.singletonList(COMMAND_NAME);
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        String configFilePath = configFile.getPath();
        return createExecutorGenerator(myExecution, configFilePath, commandLineOptions);
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        // The leading text goes to the SummaryMessage constructor instead of appendText, which the
        // install summaries use. The config file link and a closing period follow it.
        return new ComposerLogMessageBuilder.SummaryMessage("Successfully listed licenses for ").appendFileLink(myComposerJson, myProject).appendText(".");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Composer failed to list licenses for ").appendFileLink(myComposerJson, myProject).appendText(".");
      }

      @Override
      protected @Nls String getProgressTitle() {
        return PhpBundle.message("listing.licenses");
      }

      @Override
      protected @NlsSafe String getActionName() {
        // The action name is the raw command string rather than a bundle message, which matches
        // the @NlsSafe marking.
        return COMMAND_NAME;
      }

      @Override
      protected @Nls(capitalization = Nls.Capitalization.Title) @NotNull String getTaskTitle() {
        return PhpBundle.message("composer.listing.licenses.task.title");
      }
    };
  }

  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createExecutorGenerator(@NotNull final ComposerExecution execution,
                                                                                                                        @NotNull String configFilePath,
                                                                                                                        @Nullable String commandLineOptions) {
    return project -> {
      // The lookup can yield null if the file no longer exists at the captured path.
      VirtualFile configFile = LocalFileSystem.getInstance().findFileByPath(configFilePath);
      // checkFileExists is given both the path and the lookup result before createExecutor runs,
      // since createExecutor requires a non-null configFile.
      ComposerCommandExecutor.checkFileExists(configFilePath, configFile);
      // Reruns use the same captured options and are recorded under the "ComposerLogRerun"
      // statistics place.
      return createExecutor(project, execution, configFile, commandLineOptions, "ComposerLogRerun");
    };
  }
}
