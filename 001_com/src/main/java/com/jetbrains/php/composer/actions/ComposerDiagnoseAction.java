/*
 * Runs Composer's diagnose subcommand for a chosen config file as an IDE action. doPerformAction
 * takes the project's configured Composer execution, builds an executor with fixed options and
 * runs it. The static createExecutor builds an anonymous WithConfig executor that supplies the
 * command word, the log summaries, the titles and a generator used for reruns. The generator keeps
 * only the config file's path and the options. Each time it is called it looks the file up again,
 * checks it, and builds a fresh executor whose statistics place is "ComposerLogRerun".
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

public class ComposerDiagnoseAction extends ComposerAbstractAction {
  @NonNls public static final String ID = "ComposerDiagnoseAction";
  /**
   * Used as the command argument, as the executor's action name and by getCommand, so changing it
   * changes all three.
   */
  public static final String COMMAND_NAME = "diagnose";

  @Override
  protected void doPerformAction(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull String placeForStatistics) {
    // The options are fixed here and no saved settings are read: non-interactive, ANSI-coloured
    // and verbose output.
    ComposerCommandExecutor commandExecutor = createExecutor(project,
                                                             ComposerDataService.getInstance(project).getComposerExecution(),
                                                             configFile,
                                                             "--no-interaction --ansi --verbose",
                                                             placeForStatistics);
    commandExecutor.execute();
  }

  @Override
  public String getCommand() {
    return COMMAND_NAME;
  }

  /**
   * Static so the rerun generator can rebuild an executor from a project alone; placeForStatistics
   * is recorded together with the DIAGNOSE action.
   */
  @NotNull
  protected static ComposerCommandExecutor createExecutor(@NotNull Project project,
                                                          @NotNull ComposerExecution execution,
                                                          @NotNull VirtualFile configFile,
                                                          @Nullable String commandLineOptions,
                                                          @NotNull String placeForStatistics) {
    ComposerActionStatistics actionStatistics =
      ComposerActionStatistics.create(ComposerActionStatistics.Action.DIAGNOSE, placeForStatistics);

    // The trailing flags are false, true, where the dry-run and dump-autoload executors pass true,
    // false; WithConfig defines what they mean.
    return new ComposerActionCommandExecutor.WithConfig(project, execution, configFile,
                                                        commandLineOptions, actionStatistics, false, true) {
      @Override
      @NotNull
      protected List<String> getBasicCommand() {
        // Only the subcommand word is returned; the options string reaches WithConfig separately
        // through its constructor.
        return Collections.singletonList(COMMAND_NAME);
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        // Only the path is captured, not the VirtualFile, so a rerun resolves the file again at
        // the time it runs.
        String configFilePath = configFile.getPath();
        return ComposerDiagnoseAction.createExecutorGenerator(myExecution, configFilePath, commandLineOptions);
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        // Both summaries end with a link to the same composer.json the executor was built for.
        return new ComposerLogMessageBuilder.SummaryMessage("Composer diagnosed no issues in ").appendFileLink(myComposerJson, myProject).appendText(".");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Composer diagnosed some issues in ").appendFileLink(myComposerJson, myProject).appendText(".");
      }

      @Override
      @Nls
      protected String getProgressTitle() {
        return PhpBundle.message("diagnosing");
      }

      @Override
      @NlsSafe
      protected String getActionName() {
        return COMMAND_NAME;
      }

      @Override
      @Nls(capitalization = Nls.Capitalization.Title)
      @NotNull
      protected String getTaskTitle() {
        return PhpBundle.message("composer.diagnose.task.title");
      }
    };
  }

  /**
   * The returned function rebuilds the whole executor from the project it receives, reusing the
   * captured execution and options.
   */
  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createExecutorGenerator(
    @NotNull ComposerExecution execution,
    @NotNull String configFilePath,
    @Nullable String commandLineOptions) {
    return project -> {
      // findFileByPath returns null when nothing exists at the path, so the result is passed to
      // checkFileExists before it is used.
      VirtualFile generatorConfigFile = LocalFileSystem.getInstance().findFileByPath(configFilePath);
      ComposerCommandExecutor.checkFileExists(configFilePath, generatorConfigFile);
      // A rerun is counted under the fixed place "ComposerLogRerun" and not under the place of the
      // first run.
      return createExecutor(project, execution, generatorConfigFile, commandLineOptions, "ComposerLogRerun");
    };
  }
}
