/*
 * Runs Composer's install command for one config file and builds the executor that drives it.
 * doPerformAction calls the three-argument createExecutor, which reads the project's Composer
 * execution and install options. That overload passes them to the six-argument createExecutor,
 * which returns an anonymous WithConfig executor supplying the command, titles, summaries and
 * hooks. Before the command runs, the executor schedules the Composer log console to be shown;
 * afterwards it refreshes the vendor directory. getExecutorGenerator keeps only the config path
 * and options, so a rerun can rebuild an equivalent executor later from those values.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.actions.log.ComposerLogService;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerInstallAction extends ComposerAbstractAction {
  public static final String COMMAND_NAME = "install";

  @Override
  protected void doPerformAction(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull String placeForStatistics) {
    // placeForStatistics is non-null on this path, so the created executor always carries a
    // statistics object.
    final ComposerCommandExecutor commandExecutor = createExecutor(project, configFile, placeForStatistics);
    commandExecutor.execute();
  }

  @Override
  public String getCommand() {
    return COMMAND_NAME;
  }

  @NotNull
  public static ComposerCommandExecutor createExecutor(@NotNull final Project project, @NotNull final VirtualFile configFile,
                                                       @Nullable String placeForStatistics) {
    final ComposerExecution composerExecution = ComposerDataService.getInstance(project).getComposerExecution();
    // With verbose off this is "--no-interaction", or "--no-interaction --ignore-platform-reqs"
    // when the project's data service has the platform-requirements flag set.
    final String commandLineOptions = ComposerOptionsManager.getInstallCommandLineOptions(project);
    // Calls from here always pass false for isLogCommand; only direct callers of the six-argument
    // overload can set it.
    return createExecutor(project, composerExecution, configFile, commandLineOptions, placeForStatistics, false);
  }

  @NotNull
  public static ComposerCommandExecutor createExecutor(@NotNull final Project project, @NotNull final ComposerExecution execution,
                                                       @NotNull final VirtualFile configFile, @Nullable String commandLineOptions,
                                                       @Nullable String placeForStatistics, boolean isLogCommand) {
    // A null place means no statistics object is created. For example, the three-argument overload
    // called with null reaches WithConfig with statistics set to null.
    ComposerActionStatistics statistics = placeForStatistics == null
                                          ? null
                                          : ComposerActionStatistics.create(ComposerActionStatistics.Action.INSTALL,
                                                                            placeForStatistics);
    return new ComposerActionCommandExecutor.WithConfig(project, execution, configFile, commandLineOptions, statistics,
                                                        true, isLogCommand) {
      @Override
      protected @NotNull List<String> getBasicCommand() {
        // Only the bare subcommand is returned here; commandLineOptions is passed to WithConfig
        // separately.
        return Collections.singletonList(COMMAND_NAME);
      }

      @Override
      protected @Nls String getProgressTitle() {
        return PhpBundle.message("framework.composer.install.task.title");
      }

      @Override
      protected boolean handleAfterCommandExecution(boolean commandSuccessful) {
        // The refresh runs whether or not the command succeeded, and the success flag is returned
        // unchanged.
        ComposerUtils.refreshVendorDir(configFile);
        return commandSuccessful;
      }

      @Override
      protected void handleBeforeCommandExecution() {
        // invokeLater queues the console display on the application's event queue instead of
        // running it inside this hook.
        ApplicationManager.getApplication().invokeLater(() -> ComposerLogService.getInstance(project).getConsoleView().show(null));
      }

      @Override
      protected @NlsSafe String getActionName() {
        return PhpBundle.message("framework.composer.install.action.name");
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        // The generator captures the path string and options rather than this VirtualFile, so a
        // rerun looks the file up again by path.
        String configFilePath = configFile.getPath();
        return createGenerator(myExecution, configFilePath, commandLineOptions);
      }

      @Override
      protected @Nls(capitalization = Nls.Capitalization.Title) @NotNull String getTaskTitle() {
        return PhpBundle.message("install.composer.packages.task.title");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage()
          .appendText("All packages for ")
          .appendFileLink(myComposerJson, myProject)
          .appendText(" have been installed.");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage()
          .appendText("Failed to install packages for  ")
          .appendFileLink(myComposerJson, myProject)
          .appendText(".");
      }
    };
  }

  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createGenerator(@NotNull final ComposerExecution execution,
                                                                                                                @NotNull String configFilePath,
                                                                                                                @Nullable String commandLineOptions) {
    return project -> {
      // findFileByPath returns null if no file exists at the path anymore, for example after the
      // config file was deleted.
      VirtualFile configFile = LocalFileSystem.getInstance().findFileByPath(configFilePath);
      // Both the path and the lookup result go to checkFileExists before the file is used.
      // createExecutor declares configFile @NotNull, so a null lookup result must not reach it.
      ComposerCommandExecutor.checkFileExists(configFilePath, configFile);
      // Reruns are tagged with the "ComposerLogRerun" statistics place and isLogCommand false,
      // whatever the original call used.
      return createExecutor(project, execution, configFile, commandLineOptions, "ComposerLogRerun", false);
    };
  }
}
