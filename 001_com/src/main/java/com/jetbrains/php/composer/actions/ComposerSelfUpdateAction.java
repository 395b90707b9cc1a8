/*
 * Provides an IDE action that runs "composer self-update" for the current project. update and
 * actionPerformed both resolve the project through ComposerAbstractAction.getValidProject, and the
 * action does nothing without one. Before running, actionPerformed asks ComposerDataService to
 * confirm a valid configuration and stops if that fails. It then builds an executor with the
 * default options through createExecutor. That executor's generator calls createExecutor again
 * with the same execution and options, so a rerun repeats the identical command under the place
 * "ComposerLogRerun".
 */
package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.ThrowableNotNullFunction;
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

public class ComposerSelfUpdateAction extends AnAction implements DumbAware {

  @NonNls public static final String ID = "ComposerSelfUpdateAction";

  @Override
  public void update(@NotNull AnActionEvent e) {
    Project project = ComposerAbstractAction.getValidProject(e.getDataContext());
    boolean isEnabled = project != null;
    e.getPresentation().setEnabled(isEnabled);
    // Outside context menus the action stays visible but disabled when there is no valid project;
    // inside them it is hidden as well.
    if (e.isFromContextMenu()) {
      e.getPresentation().setVisible(isEnabled);
    }
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // update only reads the data context and sets presentation flags, so it is declared to run on
    // a background thread.
    return ActionUpdateThread.BGT;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    Project project = ComposerAbstractAction.getValidProject(dataContext);
    if (project != null) {
      ComposerDataService composerDataService = ComposerDataService.getInstance(project);
      // If the user is not able to supply a valid configuration, the method returns before any
      // executor is created.
      if (!composerDataService.askForValidConfigurationIfNeeded()) {
        return;
      }

      // The default options are used, since there are no separate self-update options and
      // self-update takes no install-only flag.
      ComposerCommandExecutor commandExecutor = createExecutor(project, ComposerDataService.getInstance(project).getComposerExecution(),
                                                               ComposerOptionsManager.DEFAULT_COMMAND_LINE_OPTIONS, e.getPlace());
      commandExecutor.execute();
    }
  }

  @NotNull
  protected static ComposerCommandExecutor createExecutor(@NotNull Project project,
                                                          @NotNull ComposerExecution composerExecution,
                                                          @Nullable String commandLineOptions,
                                                          @NotNull String place) {
    // Unlike the require action, place is mandatory here, so statistics are always recorded.
    ComposerActionStatistics actionStatistics = ComposerActionStatistics.create(ComposerActionStatistics.Action.SELF_UPDATE, place);

    // Self-update concerns Composer itself rather than a composer.json, so the project's base path
    // is passed where other executors use a config file.
    return new ComposerActionCommandExecutor(project, project.getBasePath(), composerExecution, commandLineOptions, actionStatistics,
                                             true, false) {
      @Override
      @NotNull
      protected List<String> getBasicCommand() {
        // Self-update uses no package arguments; the single command word is the whole basic
        // command.
        return Collections.singletonList("self-update");
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        // Uses the execution and options this executor was built with, so the rerun matches the
        // original run.
        return createExecutorGenerator(myExecution, myCommandLineOptions);
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Composer successfully updated itself.");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Composer failed to update itself.");
      }

      @Override
      protected @Nls String getProgressTitle() {
        return PhpBundle.message("framework.composer.self.update.task.title");
      }

      @Override
      protected @NlsSafe String getActionName() {
        return PhpBundle.message("framework.composer.self.update.action.name");
      }

      @Override
      @Nls(capitalization = Nls.Capitalization.Title)
      @NotNull
      protected String getTaskTitle() {
        return PhpBundle.message("composer.update.composer.task.title");
      }
    };
  }

  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createExecutorGenerator(
    @NotNull final ComposerExecution composerExecution,
    final String commandLineOptions) {

    // The original place is dropped; every regenerated executor is attributed to
    // "ComposerLogRerun" in statistics.
    return project -> createExecutor(project, composerExecution, commandLineOptions, "ComposerLogRerun");
  }
}
