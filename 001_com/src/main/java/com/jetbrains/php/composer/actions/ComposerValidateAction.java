/*
 * Runs Composer's validate command on a chosen config file. The action loads the options saved for
 * that project and file, lets the user edit them in a dialog, saves the result and starts an
 * executor built by createExecutor. That executor is an anonymous WithConfig subclass that
 * supplies the "validate" command, the log summaries and the titles. It also supplies a generator
 * that builds a fresh executor for a rerun. The generator keeps only the file path and the
 * options, looks the file up again when it is called, and tags the rerun's statistics with
 * "ComposerLogRerun".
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

public class ComposerValidateAction extends ComposerAbstractAction {
  @NonNls public static final String ID = "ComposerValidateAction";
  public static final String COMMAND_NAME = "validate";

  @Override
  protected void doPerformAction(@NotNull Project project, @NotNull final VirtualFile configFile, @NotNull String placeForStatistics) {
    String options = ComposerOptionsManager.getCommandLineOptions(project, ComposerOptionsManager.Command.VALIDATE, configFile);
    ComposerValidateDialog dialog = new ComposerValidateDialog(project);
    dialog.setCommandLineOptions(options);
    boolean ok = dialog.showAndGet();
    // When the dialog is cancelled, the edited options are not saved and no command runs.
    if (!ok) return;

    options = dialog.getCommandLineOptions();
    // The edited string is stored under the same project, command and file key that the first
    // lookup reads. The next dialog for this file therefore opens with it, whether or not the run
    // succeeds.
    ComposerOptionsManager.setCommandLineOptions(project, ComposerOptionsManager.Command.VALIDATE, configFile, options);

    ComposerExecution execution = ComposerDataService.getInstance(project).getComposerExecution();
    // The option string is passed as edited, so the executor gets exactly what the user confirmed.
    ComposerCommandExecutor executor = createExecutor(project, execution, configFile, options, placeForStatistics);
    executor.execute();
  }

  @Override
  public String getCommand() {
    return COMMAND_NAME;
  }

  @NotNull
  protected static ComposerCommandExecutor createExecutor(@NotNull Project project,
                                                          @NotNull ComposerExecution execution,
                                                          @NotNull VirtualFile configFile,
                                                          @Nullable String commandLineOptions,
                                                          @NotNull String placeForStatistics) {
    ComposerActionStatistics actionStatistics = ComposerActionStatistics.create(ComposerActionStatistics.Action.VALIDATE, placeForStatistics);
    return new ComposerActionCommandExecutor.WithConfig(project, execution, configFile, commandLineOptions, actionStatistics, false, true) {
      @NotNull
      @Override
      protected List<String> getBasicCommand() {
        return Collections.singletonList("validate");
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        // Only the path string is captured, not the VirtualFile, so a rerun resolves the file
        // again instead of reusing the old handle.
        final String configFilePath = configFile.getPath();
        return createExecutorGenerator(execution, configFilePath, commandLineOptions);
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        // myComposerJson and myProject are inherited fields, so the summary links to the file the
        // executor was built for.
        return new ComposerLogMessageBuilder.SummaryMessage("Composer found no errors in ").appendFileLink(myComposerJson, myProject).
          appendText(".");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Composer found errors in ").appendFileLink(myComposerJson, myProject).
          appendText(".");
      }

      @Override
      protected @Nls String getProgressTitle() {
        return PhpBundle.message("validating");
      }

      @Override
      protected @NlsSafe String getActionName() {
        return COMMAND_NAME;
      }

      @Override
      protected @Nls(capitalization = Nls.Capitalization.Title) @NotNull String getTaskTitle() {
        return PhpBundle.message("composer.validating.task.title");
      }
    };
  }

  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createExecutorGenerator(@NotNull final ComposerExecution execution,
                                                                                                                       @NotNull final String configFilePath,
                                                                                                                       @Nullable final String commandLineOptions) {
    ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> result =
      generatorProject -> {
        // findFileByPath returns null when nothing exists at the path. The result is passed to
        // checkFileExists before it is used as the config file.
        VirtualFile generatorConfigFile = LocalFileSystem.getInstance().findFileByPath(configFilePath);
        ComposerCommandExecutor.checkFileExists(configFilePath, generatorConfigFile);
        // Calling createExecutor again gives the rerun executor its own generator, so a rerun can
        // itself be rerun.
        return createExecutor(generatorProject, execution, generatorConfigFile, commandLineOptions, "ComposerLogRerun");
      };
    return result;
  }
}
