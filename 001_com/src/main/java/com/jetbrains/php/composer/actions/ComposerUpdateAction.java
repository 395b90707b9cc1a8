/*
 * Runs Composer update for every package of a composer.json. It also provides the static
 * createExecutor factory, which ComposerUpdatePackageAction uses with its own command and
 * statistics action. The factory reads the Composer execution from the project's data service. It
 * returns an executor subclass that shows the log console before the run, refreshes the vendor
 * directory after it, and can rebuild itself for a rerun.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.ThrowableNotNullFunction;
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
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerUpdateAction extends ComposerAbstractAction {

  @Override
  protected void doPerformAction(@NotNull Project project,
                                 @NotNull VirtualFile configFile,
                                 @NotNull @NonNls String placeForStatistics) {
    // Uses the project's install command-line options, shared with the per-package update, and a
    // command list that is just the single word "update".
    final ComposerCommandExecutor composerCommandExecutor =
      createExecutor(project, configFile, ComposerOptionsManager.getInstallCommandLineOptions(project), placeForStatistics,
                     ComposerActionStatistics.Action.UPDATE_ALL, Collections.singletonList("update"));
    composerCommandExecutor.execute();
  }

  @Override
  public String getCommand() {
    return "update";
  }

  /**
   * The command list is used unchanged as the basic command, so callers decide whether to update
   * all packages or name specific ones. The execution is read from the project's data service on
   * every call, including reruns.
   */
  public static @NotNull ComposerCommandExecutor createExecutor(@NotNull Project project,
                                                                @NotNull VirtualFile configFile,
                                                                @Nullable String commandLineOptions,
                                                                @NotNull @NonNls String placeForStatistics,
                                                                @NotNull ComposerActionStatistics.Action action,
                                                                @NotNull List<String> command) {
    ComposerExecution composerExecution = ComposerDataService.getInstance(project).getComposerExecution();
    ComposerActionStatistics statistics = ComposerActionStatistics.create(action, placeForStatistics);
    return new ComposerActionCommandExecutor.WithConfig(project, composerExecution, configFile, commandLineOptions, statistics, true, false) {
      @Override
      protected @NotNull List<String> getBasicCommand() {
        return command;
      }

      @Override
      protected @Nls String getProgressTitle() {
        return PhpBundle.message("framework.composer.update.task.title");
      }

      @Override
      protected @NlsSafe String getActionName() {
        return PhpBundle.message("framework.composer.update.action.name");
      }

      @Override
      protected boolean handleAfterCommandExecution(boolean success) {
        // Runs whether the command succeeded or not, then passes the result through unchanged, so
        // a failed update still gets its vendor directory refreshed.
        ComposerUtils.refreshVendorDir(configFile);
        return success;
      }

      @Override
      protected void handleBeforeCommandExecution() {
        // The console is shown later through invokeLater, on the application's event dispatch
        // thread, instead of within this call.
        ApplicationManager.getApplication().invokeLater(() -> {
          ComposerLogService.getInstance(project).getConsoleView().show(null);
        });
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        // The rerun reuses the same VirtualFile and checks that it still exists at its path before
        // rebuilding with the same options and command. Reruns are recorded under the
        // "ComposerLogRerun" place and the UPDATE_ALL action, whatever action the first run used.
        return generatorProject -> {
          checkFileExists(configFile.getPath(), configFile);
          return ComposerUpdateAction.createExecutor(generatorProject,
                                                     configFile,
                                                     commandLineOptions,
                                                     "ComposerLogRerun",
                                                     ComposerActionStatistics.Action.UPDATE_ALL, command);
        };
      }

      @Override
      protected @Nls(capitalization = Nls.Capitalization.Title) @NotNull String getTaskTitle() {
        return PhpBundle.message("composer.update.composer.packages.task.title");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage().appendText("All packages for ").appendFileLink(myComposerJson, myProject)
          .appendText(" have been updated.");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage().appendText("Failed to update packages for  ")
          .appendFileLink(myComposerJson, myProject)
          .appendText(".");
      }
    };
  }

}
