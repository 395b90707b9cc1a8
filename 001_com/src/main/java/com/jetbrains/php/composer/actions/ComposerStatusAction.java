/*
 * Runs Composer's status command against a given composer.json and reports whether its
 * dependencies have local changes. doPerformAction builds an executor through createExecutor with
 * fixed options and starts it. createExecutor supplies the command name, the summary texts and
 * titles, a rerun generator, and a text listener that reorders output around the first stderr
 * chunk. The rerun generator captures only the config path and calls createExecutor again, so each
 * rerun looks the file up afresh and gets a new executor with the same execution and options.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import kotlin.Triple;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerStatusAction extends ComposerAbstractAction {
  @NonNls public static final String ID = "ComposerStatusAction";

  /**
   * Shared by getCommand, getBasicCommand and getActionName, so the name shown and the command
   * actually run stay the same.
   */
  public static final String COMMAND_NAME = "status";

  @Override
  protected void doPerformAction(@NotNull Project project,
                                 @NotNull VirtualFile configFile,
                                 @NotNull @NonNls String placeForStatistics) {
    final ComposerDataService service = ComposerDataService.getInstance(project);

    // The options are fixed here rather than read from project settings: no interactive prompts,
    // ANSI colored output and verbose listing.
    final ComposerCommandExecutor commandExecutor =
      createExecutor(project, service.getComposerExecution(), configFile, "--no-interaction --ansi --verbose", placeForStatistics);
    commandExecutor.execute();
  }

  @Override
  public String getCommand() {
    return COMMAND_NAME;
  }

  /**
   * Protected and static so the rerun generator can call it again with only a project and the
   * re-resolved file. Statistics are recorded under the STATUS action with the given place, which
   * is "ComposerLogRerun" when called for a rerun.
   */
  protected static @NotNull ComposerCommandExecutor createExecutor(@NotNull Project project,
                                                                   @NotNull ComposerExecution execution,
                                                                   @NotNull VirtualFile configFile,
                                                                   final @Nullable String commandLineOptions,
                                                                   @NotNull @NonNls String placeForStatistics) {
    ComposerActionStatistics actionStatistics = ComposerActionStatistics.create(ComposerActionStatistics.Action.STATUS, placeForStatistics);
    return new ComposerActionCommandExecutor.WithConfig(project,  execution, configFile, commandLineOptions, actionStatistics, false, true) {
      @Override
      protected @NotNull List<String> getBasicCommand() {
        // The command itself is this single word; the extra options travel separately through the
        // constructor argument.
        return Collections.singletonList(COMMAND_NAME);
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        // Only the path string is captured, not the VirtualFile, so a rerun resolves the file
        // again by path.
        final String configFilePath = configFile.getPath();
        return createExecutorGenerator(execution, configFilePath, commandLineOptions);
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Composer found no local changes in dependencies of ").appendFileLink(myComposerJson, myProject)
          .appendText(".");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Composer found local changes in dependencies of ").appendFileLink(myComposerJson, myProject)
          .appendText(".");
      }

      @Override
      protected @Nls String getProgressTitle() {
        return PhpBundle.message("checking.for.changes.in.code.of.dependencies");
      }

      @Override
      protected @NlsSafe String getActionName() {
        return COMMAND_NAME;
      }

      @Override
      protected @Nls(capitalization = Nls.Capitalization.Title) @NotNull String getTaskTitle() {
        return PhpBundle.message("composer.checking.for.changes.in.code.of.dependencies.task.title");
      }

      @Override
      protected @NotNull ComposerCommandExecutor.ComposerTextListener createTextListener(final @NotNull ProgressIndicator indicator,
                                                                                         final @NotNull ComposerLogMessageBuilder messageBuilder,
                                                                                         final @NotNull List<Pair<String, Key>> allOutputForLogging) {
        return new ComposerBaseTextListener(messageBuilder, allOutputForLogging, indicator) {
          // Set once, on the first stderr chunk, and never reset; from then on every chunk is
          // passed straight through.
          private boolean stdErrorShown = false;
          // Holds the non-stderr chunks that arrived before any stderr, each with its attributes
          // and output type, in arrival order.
          private final Queue<Triple<String, Key<?>, Key<?>>> outputToShow = new LinkedList<>();

          @Override
          void textAvailable(final @NotNull @NlsSafe String text, @NotNull Key attributes, @NotNull Key outputType) {
            // Example: chunks A (stdout), B (stdout), C (stderr), D (stdout) are shown as C, A, B,
            // D. A and B wait in the queue, C is printed first and triggers the flush, and D then
            // passes straight through. If no stderr ever arrives, nothing is shown until the
            // process terminates.
            if (stdErrorShown) {
              super.textAvailable(text, attributes, outputType);
            }
            else if (outputType == ProcessOutputTypes.STDERR) {
              super.textAvailable(text, attributes, outputType);
              stdErrorShown = true;
              printOutputToShow();
            }
            else {
              outputToShow.add(new Triple<>(text, attributes, outputType));
            }
          }

          private void printOutputToShow() {
            // Drains the queue in FIFO order through the superclass, bypassing this listener's
            // buffering. poll returns null once the queue is empty, which ends the loop, so
            // calling this on an empty queue does nothing.
            Triple<String, Key<?>, Key<?>> triple = outputToShow.poll();
            while (triple != null) {
              super.textAvailable(triple.getFirst(), triple.getSecond(), triple.getThird());
              triple = outputToShow.poll();
            }
          }

          @Override
          public void processTerminated(final @NotNull ProcessEvent event) {
            // Output still queued at exit is shown now so it is not lost. That only happens when
            // no stderr was ever seen; after the first stderr chunk the queue is already empty.
            printOutputToShow();
          }
        };
      }
    };
  }

  /**
   * Returns a factory for reruns. When invoked, it resolves configFilePath through the local file
   * system, which yields null if the file is gone. It hands that result to checkFileExists before
   * rebuilding the executor with the same execution and options.
   */
  private static @NotNull ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createExecutorGenerator(@NotNull ComposerExecution execution,
                                                                                                                                  @NotNull String configFilePath,
                                                                                                                                  @Nullable String commandLineOptions) {
    return project -> {
      VirtualFile generatorConfigFile = LocalFileSystem.getInstance().findFileByPath(configFilePath);
      ComposerCommandExecutor.checkFileExists(configFilePath, generatorConfigFile);
      return createExecutor(project, execution, generatorConfigFile, commandLineOptions, "ComposerLogRerun");
    };
  }
}
