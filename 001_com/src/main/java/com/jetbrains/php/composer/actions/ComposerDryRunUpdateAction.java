/*
 * Simulates a Composer update as an IDE action, so the resolved changes show without the project
 * being changed. doPerformAction reads the install options that ComposerOptionsManager keeps for
 * the project, builds an executor with the project's Composer execution and runs it.
 * createExecutor returns an anonymous WithConfig executor that takes its command from
 * ComposerUtils.getUpdateSimulationCommand and adds its own summaries and titles. The rerun
 * generator captures the config path and options, resolves the file again when called, and builds
 * a new executor tagged "ComposerLogRerun".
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
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerDryRunUpdateAction extends ComposerAbstractAction {
  @NonNls public static final String ID = "ComposerDryRunUpdate";

  @Override
  protected void doPerformAction(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull String placeForStatistics) {
    ComposerCommandExecutor commandExecutor = createExecutor(project,
                                                             ComposerDataService.getInstance(project).getComposerExecution(),
                                                             configFile,
                                                             ComposerOptionsManager.getInstallCommandLineOptions(project, true),
                                                             placeForStatistics);
    commandExecutor.execute();
  }

  @Override
  public String getCommand() {
    // getCommand reports "update", while the executor's action name is "simulate update" and its
    // command list comes from ComposerUtils.
    return "update";
  }

  /**
   * Records UPDATE_DRY_RUN with the given place, so statistics keep this action apart from a real
   * update.
   */
  @NotNull
  protected static ComposerCommandExecutor createExecutor(@NotNull Project project,
                                                          @NotNull ComposerExecution execution,
                                                          @NotNull VirtualFile configFile,
                                                          @Nullable String commandLineOptions,
                                                          @NotNull String placeForStatistics) {
    ComposerActionStatistics actionStatistics =
      ComposerActionStatistics.create(ComposerActionStatistics.Action.UPDATE_DRY_RUN, placeForStatistics);

    return new ComposerActionCommandExecutor.WithConfig(project, execution, configFile,
                                                        commandLineOptions, actionStatistics, true, false) {

      @Override
      @NotNull
      protected List<String> getBasicCommand() {
        // The full simulation command list comes from ComposerUtils, and the options string is
        // added separately through the constructor.
        return ComposerUtils.getUpdateSimulationCommand();
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        // The path is taken when the generator is requested, and the file is looked up again only
        // when the generator runs.
        String configFilePath = configFile.getPath();
        return ComposerDryRunUpdateAction.createExecutorGenerator(myExecution, configFilePath, commandLineOptions);
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        // The summary text says "simulated" so the log does not suggest that the real update took
        // place.
        return new ComposerLogMessageBuilder.SummaryMessage("Update is successfully simulated for ").appendFileLink(myComposerJson, myProject).appendText(".");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Composer update simulation failed for ")
          .appendFileLink(myComposerJson, myProject).appendText(".");
      }

      @Override
      @Nls
      protected String getProgressTitle() {
        return PhpBundle.message("simulating.update");
      }

      @Override
      @NlsSafe
      protected String getActionName() {
        // Used as the action's display name, so it differs from the "update" that getCommand
        // returns.
        return "simulate update";
      }

      @Override
      @Nls(capitalization = Nls.Capitalization.Title)
      @NotNull
      protected String getTaskTitle() {
        return PhpBundle.message("composer.simulating.update.task.title");
      }
    };
  }

  /**
   * Captures the execution, the path and the options so that a rerun can build an executor from a
   * project alone.
   */
  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createExecutorGenerator(
    @NotNull ComposerExecution execution,
    @NotNull String configFilePath,
    @Nullable String commandLineOptions) {
    return project -> {
      // The file may have been removed since the first run; findFileByPath then yields null, which
      // checkFileExists receives together with the path.
      VirtualFile generatorConfigFile = LocalFileSystem.getInstance().findFileByPath(configFilePath);
      ComposerCommandExecutor.checkFileExists(configFilePath, generatorConfigFile);
      // The original statistics place is not carried over; every rerun reports "ComposerLogRerun".
      return createExecutor(project, execution, generatorConfigFile, commandLineOptions, "ComposerLogRerun");
    };
  }
}
