package com.jetbrains.php.composer.actions;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Composer command started by one of the Composer actions: it runs as a background task titled by {@link #getTaskTitle()}.
 */
public abstract class ComposerActionCommandExecutor extends ComposerCommandExecutor {
  public ComposerActionCommandExecutor(@NotNull Project project,
                                       String workingDir,
                                       @NotNull ComposerExecution execution,
                                       @Nullable String commandLineOptions,
                                       @Nullable ComposerActionStatistics actionStatistics,
                                       boolean reportInEventLog,
                                       boolean isLogCommand) {
    // The parent takes the options before the execution, the reverse of this constructor's order.
    super(project, workingDir, commandLineOptions, execution, actionStatistics, reportInEventLog, isLogCommand);
  }

  @Override
  public void execute() {
    // The task is cancellable (the true argument), so the indicator doRun gets can be cancelled,
    // and ComposerCommandRunner then stops the process. doRun runs off the UI thread.
    new Task.Backgroundable(myProject, getTaskTitle(), true) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        doRun(indicator);
      }
    }.queue();
  }

  /**
   * The title of the background task; the progress title unless a command names its own.
   */
  @Nls(capitalization = Nls.Capitalization.Title)
  protected String getTaskTitle() {
    // By default this is the progress title. Subclasses override it to name the task differently.
    return getTitle();
  }

  /**
   * A command run for one composer.json: in its folder, with the file at hand for the summaries.
   */
  public abstract static class WithConfig extends ComposerActionCommandExecutor {
    @NotNull
    protected final VirtualFile myComposerJson;

    public WithConfig(@NotNull Project project,
                      @NotNull ComposerExecution execution,
                      @NotNull VirtualFile composerJson,
                      @Nullable String commandLineOptions,
                      @Nullable ComposerActionStatistics actionStatistics,
                      boolean reportInEventLog,
                      boolean isLogCommand) {
      // The command runs in composer.json's folder, so the file must have a parent.
      super(project, composerJson.getParent().getPath(), execution, commandLineOptions, actionStatistics, reportInEventLog, isLogCommand);
      myComposerJson = composerJson;
    }
  }
}
