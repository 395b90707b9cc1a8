/*
 * Runs a Composer command through a fixed sequence of steps shared by subclasses and reports the
 * outcome in the Composer log console. doRun builds the command from getBasicCommand plus the
 * parsed option string, shows a shortened form on the progress indicator, prints the full command
 * to a log message builder, then hands the command to ComposerCommandRunner with a
 * PrintingProcessListener attached. That listener decodes ANSI escapes and forwards each decoded
 * part to a ComposerTextListener, which by default echoes it to the log and the indicator and
 * records it in a shared synchronized list. reportFeedback then builds a summary from the success
 * flag, the cancellation state, any exception and that recorded output, and offers a rerun with
 * --ignore-platform-reqs when the output mentions that option.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.process.AnsiEscapeDecoder;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.actions.log.ComposerLogService;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Multiple usages of composer plugin require command execution with similar logic:
 * - run some process
 * - print progress text
 * - in a background task
 * - print composer notifications in a separate block
 * - print other output in a log
 * - identify failure or success
 * - display notification
 */
public abstract class ComposerCommandExecutor {

  /**
   * Cap on each command element in the progress text; a longer element keeps only its last 25
   * characters, prefixed with "...".
   */
  private static final int MAX_COMMAND_ELEMENT_LENGTH = 25;
  @NotNull
  protected final Project myProject;
  /**
   * Passed unchanged to ComposerCommandRunner for each run.
   */
  protected final String myWorkingDir;
  @Nullable
  protected String myCommandLineOptions;

  @NotNull
  protected final ComposerExecution myExecution;

  @Nullable
  private final ComposerActionStatistics myActionStatistics;
  private final boolean myReportInEventLog;
  /**
   * When true, doRun first asks for the log console to be shown, and event-log reporting is turned
   * off.
   */
  private final boolean myIsLogCommand;


  protected ComposerCommandExecutor(@NotNull Project project,
                                    String dir,
                                    @Nullable String commandLineOptions,
                                    @NotNull ComposerExecution execution,
                                    @Nullable ComposerActionStatistics actionStatistics,
                                    boolean reportInEventLog,
                                    boolean isLogCommand) {
    myProject = project;
    myWorkingDir = dir;
    myCommandLineOptions = commandLineOptions;
    myExecution = execution;
    myActionStatistics = actionStatistics;
    // A log command never reports to the event log, whatever reportInEventLog was passed.
    myReportInEventLog = reportInEventLog && !isLogCommand;
    myIsLogCommand = isLogCommand;
  }

  /**
   * the main external method to run the executor in a background task
   */
  public abstract void execute();

  /**
   * Steps run in a fixed order: progress text, statistics, command print, before-hook, runner,
   * after-hook, cancellation check, feedback. The after-hook can therefore change the runner's
   * success flag, but a cancelled indicator still overrides the result.
   */
  @ApiStatus.Internal
  public void doRun(@NotNull ProgressIndicator indicator) {
    indicator.setIndeterminate(true);
    // For an untrusted project the method returns before anything is printed or run, so no failure
    // summary is shown either.
    if (ComposerUtils.isProjectUntrusted(myProject)) {
      return;
    }

    if (myIsLogCommand) {
      // Showing the console is posted with invokeLater so it runs later on the application's UI
      // thread rather than on the indicator's thread.
      ApplicationManager.getApplication().invokeLater(() -> ComposerLogService.getInstance(myProject).getConsoleView().show(null));
    }

    ComposerLogMessageBuilder builder = ComposerLogService.getInstance(myProject)
      .getConsoleView()
      .attachMessageBuilder(indicator, null, indicator.getModalityState());
    List<String> command = getCommands();
    StringBuilder sb = new StringBuilder();
    sb.append(PhpBundle.message("framework.composer.add.dependency.running"));
    for (String aCommandToRun : command) {
      // Only the progress text is shortened. For example, a 30-character element becomes "..."
      // plus its last 25 characters, 28 characters in all; the log still receives the full
      // element.
      if (aCommandToRun.length() > MAX_COMMAND_ELEMENT_LENGTH) {
        aCommandToRun = "..." + aCommandToRun.substring(aCommandToRun.length() - MAX_COMMAND_ELEMENT_LENGTH);
      }
      sb.append(" ").append(aCommandToRun);
    }
    @NlsSafe String text = sb.toString();

    indicator.setText(text);

    if (myActionStatistics != null) {
      myActionStatistics.report(myProject);
    }
    // The log gets the untruncated command joined with single spaces, together with the possibly
    // null executor generator.
    builder.printCommand(StringUtil.join(command, " "), getExecutorGenerator(), myProject);

    // Synchronized because the process listener appends to it from output threads while this
    // thread later reads it to look for the platform-requirement hint.
    List<Pair<String, Key>> output = Collections.synchronizedList(new ArrayList<>());
    ComposerCommandRunner commandExecutor = new ComposerCommandRunner(myExecution, myProject, myWorkingDir, indicator);
    PrintingProcessListener listener = new PrintingProcessListener(createTextListener(indicator, builder, output));

    handleBeforeCommandExecution();
    ComposerCommandRunner.ExecutionResult executionResult = commandExecutor.runCommand(command, listener);
    boolean cancelledByUser = executionResult.myProgressIndicatorCancelled;
    // A zero exit code counts as success even when the run produced no decoded output.
    boolean success = executionResult.isSuccess();
    // The hook's return value replaces the runner's verdict, so a subclass can turn a successful
    // run into a failure or the reverse.
    success = handleAfterCommandExecution(success);

    // Cancellation seen on the indicator wins even when the runner and the hook both reported
    // success.
    if (indicator.isCanceled()) {
      cancelledByUser = true;
      success = false;
    }

    reportFeedback(builder, command, success, output, executionResult.myException, cancelledByUser);
  }

  public String getWorkingDir() {
    return myWorkingDir;
  }

  @NotNull
  public List<String> getCommands() {
    List<String> basicCommand = getBasicCommand();
    List<String> options = myCommandLineOptions == null ? Collections.emptyList() : ParametersListUtil.parse(myCommandLineOptions);

    List<String> command = new ArrayList<>(basicCommand.size() + options.size());
    command.addAll(basicCommand);
    command.addAll(options);
    return command;
  }

  /**
   * Override this method to provide a custom text listener
   *
   * @param output - an object that the listener should write all output and print to the parent block
   * @return custom text listener
   */
  @NotNull
  protected ComposerTextListener createTextListener(@NotNull ProgressIndicator indicator,
                                                    @NotNull ComposerLogMessageBuilder builder,
                                                    @NotNull List<Pair<String, Key>> output) {
    // The default listener prints each part to the builder, appends it to output, and tails it on
    // the indicator's second line.
    return new ComposerBaseTextListener(builder, output, indicator);
  }

  /**
   * Prints action result in the given builder summary
   */
  protected void reportFeedback(@NotNull ComposerLogMessageBuilder builder,
                                @NotNull List<String> command,
                                boolean success,
                                List<Pair<String, Key>> output,
                                @Nullable ExecutionException exception,
                                boolean cancelledByUser) {
    NotificationType notificationType;
    ComposerLogMessageBuilder.SummaryMessage summary;
    if (success) {
      notificationType = NotificationType.INFORMATION;
      summary = createSuccessfulSummary();
    } else {
      notificationType = NotificationType.ERROR;
      summary = createFailureSummary();
      // A cancelled run keeps the failure summary but is downgraded to an INFORMATION
      // notification.
      if (cancelledByUser) {
        notificationType = NotificationType.INFORMATION;
        summary.appendText(" Script was cancelled.");
      }
      if (exception != null) {
        summary.appendText("\n");
        // A ComposerExecutionException carries text pieces: a piece with a null HyperlinkInfo
        // becomes plain text, and any other piece becomes a link.
        if (exception instanceof ComposerExecutionException) {
          for (Pair<String, ? extends HyperlinkInfo> pair : ((ComposerExecutionException)exception).myText) {
            if (pair.second == null) {
              summary.appendText(pair.first);
            }
            else {
              summary.appendLink(pair.first, pair.second);
            }
          }
        }
        else {
          summary.appendText(exception.getMessage());
        }
      }
    }

    // Every recorded part is scanned, on success as well as failure. When one contains the
    // substring, the summary gets an extra note and the printed summary carries a rerun action.
    if (ContainerUtil.exists(output, item -> item.first.contains("--ignore-platform-req"))) {
      AnAction rerunAction = new DumbAwareAction(PhpBundle.message("rerun.with.ignore.platform.reqs")) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
          // The flag is written into this executor's own option string, so this run and any later
          // run of the same executor include it.
          myCommandLineOptions = myCommandLineOptions == null ? "--ignore-platform-reqs" : myCommandLineOptions + " --ignore-platform-reqs";
          execute();
        }
      };
      summary.appendText(" " + PhpBundle.message("platform.reqs.are.missing"));
      builder.printSummary(summary, success, reportInEventLog(), notificationType, myProject, rerunAction);
    }
    else {
      builder.printSummary(summary, success, reportInEventLog(), notificationType, myProject);
    }
  }

  protected abstract ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary();

  protected abstract ComposerLogMessageBuilder.SummaryMessage createFailureSummary();

  protected boolean reportInEventLog() {
    return myReportInEventLog;
  }

  /**
   * Example: "Running Composer Require"
   * Displayed in background progress task title
   */
  @Nls
  protected abstract String getProgressTitle();

  @Nls
  public String getTitle() {
    return getProgressTitle();
  }

  /**
   * Example: "Composer Require"
   * Displayed in the first line of command printed in the log
   */
  @NlsSafe
  protected abstract String getActionName();

  @NotNull
  protected abstract List<String> getBasicCommand();

  /**
   * Add some extra steps after command execution here, e.g. updating caches
   */
  protected boolean handleAfterCommandExecution(boolean success) {
    return success;
  }

  /**
   * Add some extra steps here, e.g. creating necessary files
   */
  protected void handleBeforeCommandExecution() {
  }

  /**
   * @return a function creating an executor for a project, passed to the log together with the printed command, or null
   */
  @Nullable
  protected abstract ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator();


  @NotNull
  public static String createText(@NotNull List<? extends Pair<String, Key>> parts) {
    if (parts.isEmpty()) return "";
    StringBuilder builder = new StringBuilder();
    for (Pair<String, Key> part : parts) {
      builder.append(part.first);
    }
    return builder.toString();
  }

  /**
   * Checks only that the VirtualFile is non-null; the path serves only to build the error message.
   */
  public static void checkFileExists(@NotNull final String configFilePath, @Nullable final VirtualFile configFile) throws ExecutionException {
    if (configFile == null) {
      throw new ExecutionException(PhpBundle.message("file.0.does.not.exist", configFilePath));
    }
  }

  /**
   * Adapts the decoder's two-argument callback into textAvailable with a stream type.
   * PrintingProcessListener sets that type before each decode call and clears it afterwards, so
   * the type is only meaningful during that call.
   */
  abstract public static class ComposerTextListener implements AnsiEscapeDecoder.ColoredTextAcceptor {
    private Key myOutputType;

    /**
     * @param text a piece of output message
     * @param outputType system/stderr/stdout
     */
    abstract void textAvailable(@NotNull @NlsSafe String text, @NotNull Key attributes, @NotNull Key outputType);

    @Override
    public void coloredTextAvailable(@NotNull String text, @NotNull Key attributes) {
      textAvailable(text, attributes, myOutputType);
    }

    public void setOutputType(Key outputType) {
      myOutputType = outputType;
    }

    /**
     * No-op by default; PrintingProcessListener forwards termination here under its lock.
     */
    public void processTerminated(@NotNull ProcessEvent event) {
    }

  }

  /**
   * One lock serializes text and termination events, so setting and clearing the output type and
   * the decoder's state are not interleaved between output threads.
   */
  private static final class PrintingProcessListener extends ProcessAdapter {
    private final AnsiEscapeDecoder myAnsiEscapeDecoder = new AnsiEscapeDecoder();
    @NotNull private final ComposerTextListener myListener;
    private boolean firstSystemShown = false;

    private final Object LOCK = new Object();

    private PrintingProcessListener(@NotNull ComposerTextListener listener) {
      myListener = listener;
    }

    @Override
    public void onTextAvailable(@NotNull final ProcessEvent event, @NotNull final Key outputType) {
      final String text = event.getText();
      synchronized (LOCK) {
        // skip output from Intellij Idea
        if (!firstSystemShown && outputType == ProcessOutputTypes.SYSTEM) {
          firstSystemShown = true;
          return;
        }

        myListener.setOutputType(outputType);
        myAnsiEscapeDecoder.escapeText(text, outputType, myListener);
        // Cleared so a callback outside a decode call does not see a stale stream type.
        myListener.setOutputType(null);
      }
    }

    @Override
    public void processTerminated(@NotNull ProcessEvent event) {
        synchronized (LOCK) {
            myListener.processTerminated(event);
        }
    }
  }

  /**
   * Default listener, shared by every run that does not override createTextListener.
   */
  protected static class ComposerBaseTextListener extends ComposerTextListener {

    private final ComposerLogMessageBuilder myBuilder;
    private final List<? super Pair<String, Key>> myOutput;
    private final ProgressIndicator myIndicator;

    public ComposerBaseTextListener(@NotNull ComposerLogMessageBuilder builder,
                                    @NotNull List<? super Pair<String, Key>> output,
                                    @NotNull ProgressIndicator indicator) {
      myBuilder = builder;
      myOutput = output;
      myIndicator = indicator;
    }

    @Override
    void textAvailable(@NotNull @NlsSafe String text, @NotNull Key attributes, @NotNull Key outputType) {

      myBuilder.printOutputPart(text, attributes);
      // Every decoded part is recorded for the summary built in reportFeedback.
      myOutput.add(Pair.create(text, attributes));

      // Print current update log to Progress window
      String indicatorText = StringUtil.notNullize(myIndicator.getText2()) + text;
      int maxLength = 60;
      if (indicatorText.length() > maxLength) {
        indicatorText = "..." + indicatorText.substring(indicatorText.length() - maxLength);
      }
      myIndicator.setText2(indicatorText);
    }
  }
}
