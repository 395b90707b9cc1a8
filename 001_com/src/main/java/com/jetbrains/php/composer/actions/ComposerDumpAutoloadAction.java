/*
 * Runs Composer's dump-autoload subcommand after the user edits its options in a dialog.
 * doPerformAction loads the options saved for this project, command and config file, and shows
 * them in ComposerDumpAutoloadDialog. If the dialog is confirmed, it saves the edited options and
 * then builds and runs the executor. createExecutor returns an anonymous WithConfig executor with
 * the subcommand, summaries and titles. Its rerun generator rebuilds an executor from the captured
 * path and options without showing the dialog again.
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

public class ComposerDumpAutoloadAction extends ComposerAbstractAction {
  @NonNls public static final String ID = "ComposerDumpAutoloadAction";
  /**
   * Used as the subcommand argument, as the action name and by getCommand.
   */
  public static final String COMMAND_NAME = "dump-autoload";

  @Override
  protected void doPerformAction(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull String placeForStatistics) {
    // Options are stored per project, per command and per config file, so each composer.json keeps
    // its own dump-autoload options.
    String options = ComposerOptionsManager.getCommandLineOptions(project, ComposerOptionsManager.Command.DUMP_AUTOLOAD, configFile);
    ComposerDumpAutoloadDialog dialog = new ComposerDumpAutoloadDialog(project);
    dialog.setCommandLineOptions(options);
    // When the dialog is cancelled the method returns before saving or running anything, so the
    // stored options stay as they were.
    if (!dialog.showAndGet()) return;
    options = dialog.getCommandLineOptions();
    // The edited options are saved before the command runs, so they persist even if the run fails.
    ComposerOptionsManager.setCommandLineOptions(project, ComposerOptionsManager.Command.DUMP_AUTOLOAD, configFile, options);

    ComposerCommandExecutor commandExecutor =
      createExecutor(project, ComposerDataService.getInstance(project).getComposerExecution(), configFile, options, placeForStatistics);
    commandExecutor.execute();
  }

  @Override
  public String getCommand() {
    return COMMAND_NAME;
  }

  /**
   * Receives the options already chosen; the dialog lives only in doPerformAction and is never
   * part of the executor.
   */
  @NotNull
  protected static ComposerCommandExecutor createExecutor(@NotNull Project project,
                                                          @NotNull ComposerExecution execution,
                                                          @NotNull VirtualFile configFile,
                                                          @Nullable String commandLineOptions,
                                                          @NotNull String placeForStatistics) {
    ComposerActionStatistics actionStatistics =
      ComposerActionStatistics.create(ComposerActionStatistics.Action.DUMP_AUTOLOAD, placeForStatistics);

    return new ComposerActionCommandExecutor.WithConfig(project, execution, configFile,
                                                        commandLineOptions, actionStatistics, true, false) {

      @Override
      @NotNull
      protected List<String> getBasicCommand() {
        // Only the subcommand word is returned; the options the user edited reach WithConfig
        // through the constructor.
        return Collections.singletonList(COMMAND_NAME);
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        // Captures the path and the options as they were at this run, so a rerun repeats them even
        // if the saved options change later.
        String configFilePath = configFile.getPath();
        return ComposerDumpAutoloadAction.createExecutorGenerator(myExecution, configFilePath, commandLineOptions);
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        // The success and failure summaries name the autoloader and link the composer.json the
        // executor was built for.
        return new ComposerLogMessageBuilder.SummaryMessage("Autoloader is successfully updated for ").appendFileLink(myComposerJson, myProject).appendText(".");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Composer failed to update autoloader for ").appendFileLink(myComposerJson, myProject).appendText(".");
      }

      @Override
      @Nls
      protected String getProgressTitle() {
        return PhpBundle.message("generating.autoloader");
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
        return PhpBundle.message("composer.generating.autoloader.task.title");
      }
    };
  }

  /**
   * Rebuilds through createExecutor and not through doPerformAction, which is why a rerun skips
   * the options dialog.
   */
  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createExecutorGenerator(
    @NotNull ComposerExecution execution,
    @NotNull String configFilePath,
    @Nullable String commandLineOptions) {
    return project -> {
      // findFileByPath returns null when the file no longer exists; checkFileExists gets the path
      // and that result before anything is rebuilt.
      VirtualFile generatorConfigFile = LocalFileSystem.getInstance().findFileByPath(configFilePath);
      ComposerCommandExecutor.checkFileExists(configFilePath, generatorConfigFile);
      // Reruns are counted under "ComposerLogRerun", not under the place of the run that produced
      // the log entry.
      return createExecutor(project, execution, generatorConfigFile, commandLineOptions, "ComposerLogRerun");
    };
  }
}
