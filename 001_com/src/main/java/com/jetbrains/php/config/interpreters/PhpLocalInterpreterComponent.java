/*
 * Backs the settings form for a PHP interpreter at a local path: edits to the path field, the
 * debugger extension field or the configuration options schedule a debounced lookup of the PHP
 * binary. The lookup result either reloads phpinfo data by running the binary or just refreshes
 * the form from what is already loaded. Loaded data lives in the inherited myLastLoadedInfo and
 * myLastLoadedNonPersistedInfo, which drive resetPhpInfo and the visibility of the Xdebug download
 * link. The download link fetches raw phpinfo output, hands it to the Xdebug downloader and
 * reports the result through notifications and balloons, and disposeUIResources stops all further
 * scheduling.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.AnimatedIcon;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.util.Alarm;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpInfoUtil;
import com.jetbrains.php.config.phpInfo.PhpNonPersistedInfo;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.xdebug.install.XdebugDownloader;
import com.jetbrains.php.debug.xdebug.install.XdebugInstallationService;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.ui.ResultMessage;

import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import kotlin.Pair;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLocalInterpreterComponent extends PhpInterpreterComponent {
  private static final Logger LOG = Logger.getInstance(PhpLocalInterpreterComponent.class);

  /**
   * Timeout in milliseconds (30 seconds), used only when a command runs without a progress
   * indicator.
   */
  private static final int TIMEOUT = 30 * 1000;

  /**
   * Kept as a field rather than a local so the same listener instance can be removed in reset and
   * disposeUIResources; removal only works with the instance that was added.
   */
  @SuppressWarnings("FieldCanBeLocal")
  private final DocumentAdapter myPathTextFieldListener = new DocumentAdapter() {
    @Override
    protected void textChanged(@NotNull DocumentEvent e) {
      scheduleInfoComputation(true);
    }
  };

  @SuppressWarnings("FieldCanBeLocal")
  private final DocumentAdapter myDebuggerPathTextFieldListener = new DocumentAdapter() {
    @Override
    protected void textChanged(@NotNull DocumentEvent e) {
      scheduleInfoComputation(true);
    }
  };
  /**
   * Parent of the reload alarm, so disposing it cancels pending lookups.
   */
  private final @NotNull Disposable myDisposable;
  /**
   * Resolved by the last finished lookup and written only on the UI thread; stays null while the
   * path does not resolve to a binary, which blocks reloading and command execution.
   */
  @Nullable private transient VirtualFile myPhpBinary = null;
  private final @NotNull Alarm myReloadAlarm;
  /**
   * Checked by scheduleInfoComputation so that events arriving after disposal schedule nothing.
   */
  private boolean myDisposed = false;
  private final HyperlinkLabel myInstallXdebugHyperlinkLabel;
  /**
   * Field initializers run after the superclass constructor returns, so this reads myProject as
   * the superclass left it.
   */
  private final XdebugInstallationService myXdebugInstallationService = myProject.getService(XdebugInstallationService.class);

  protected PhpLocalInterpreterComponent(@NotNull Project project,
                                         @NotNull PhpSdkAdditionalData data,
                                         @NotNull String interpreterName) {
    super(project, data);
    myDisposable = Disposer.newDisposable();
    myReloadAlarm = new Alarm(myMainPanel, myDisposable);
    myInstallXdebugHyperlinkLabel = new HyperlinkLabel(PhpBundle.message("PhpInterpreterConfigurable.download.xdebug.extension"));
    init(interpreterName);
  }

  @Override
  protected void init(@NotNull String interpreterName) {
    super.init(interpreterName);

    myPathTextField.getTextField().getDocument().addDocumentListener(myPathTextFieldListener);
    myDebuggerExtensionTextField.getTextField().getDocument().addDocumentListener(myDebuggerPathTextFieldListener);
    myOptionsComponent.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        scheduleInfoComputation(true);
      }
    });
    // Starts from the project cache for this interpreter name, so the form can show data without
    // running PHP; the non-persisted part is never cached and starts empty.
    myLastLoadedInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(myProject).getPhpInfo(interpreterName);
    myLastLoadedNonPersistedInfo = null;
    myInstallXdebugHyperlinkLabel.addHyperlinkListener((e) -> downloadXdebug());
    myPhpDebuggerPanel.add(myInstallXdebugHyperlinkLabel);
  }

  @Override
  protected @NlsSafe String getInterpreterPath(final @NotNull String name,
                                               final @NotNull PhpSdkAdditionalData data,
                                               final @NotNull PhpInterpreter interpreter) {
    return interpreter.getHomePath();
  }

  @Override
  protected @NlsSafe String getNewFullInterpreterPath() {
    return myPathTextField.getText();
  }

  @Override
  protected void resetPhpInfo() {
    super.resetPhpInfo();
    UIUtil.invokeLaterIfNeeded(() -> updateXdebugInstallLink());
  }

  /**
   * With reload true the binary is run again to fetch phpinfo; with false the form is only
   * refreshed from the data already loaded.
   */
  private void scheduleInfoComputation(boolean reload) {
    if (myDisposed) {
      return;
    }
    // Cancelling first makes rapid edits debounce: only the last change within the 200 ms delay
    // produces a lookup.
    myReloadAlarm.cancelAllRequests();
    // The binary is resolved in a non-blocking read action on the application pool; expireWith
    // drops the computation once the alarm is cancelled or disposed, so a stale lookup never
    // reaches the UI step.
    myReloadAlarm.addComponentRequest(() -> ReadAction.nonBlocking(() -> {
        return PhpSdkType.getPhpBinary(myPathTextField.getText());
      }).expireWith(myReloadAlarm)
        .finishOnUiThread(ModalityState.defaultModalityState(), phpBinary -> {
          myPhpBinary = phpBinary;

          if (myPhpBinary != null) {
            final String path = myPhpBinary.getPresentableUrl();
            // When the resolved file's path differs from the typed text, the field is rewritten;
            // that fires the path listener again and schedules another pass.
            if (StringUtil.isNotEmpty(path) && !FileUtil.pathsEqual(path, myPathTextField.getText())) {
              UIUtil.invokeAndWaitIfNeeded(() -> myPathTextField.setText(path));
            }

            logFileUpdate(path);
          }
          else {
            logFileUpdate("null");
          }

          // A null binary in the reload branch clears the loaded data and yields an error message
          // from reloadInterpreter.
          if (reload) {
            reloadInterpreter(myPhpBinary);
          } else {
            resetPhpInfo();
          }
        }).submit(AppExecutorUtil.getAppExecutorService()), 200);
  }

  private void logFileUpdate(@NotNull String path) {
    LOG.debug("Binary file was updated: " + path + " (by " + myPathTextField.getText() + ")");
  }

  @Nullable
  @Override
  protected ProcessOutput executeCommand(@NotNull @Nls String title, @NotNull String command) throws ExecutionException {
    // Without a resolved binary nothing is run and null is returned.
    if (myPhpBinary != null) {
      final Ref<ProcessOutput> outputRef = new Ref<>(null);
      final Ref<ExecutionException> exceptionRef = new Ref<>(null);
      // Runs under a cancellable modal progress; the runnable cannot throw the checked exception,
      // so it is captured in a Ref and rethrown on the calling thread afterwards.
      ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
        GeneralCommandLine commandLine = new GeneralCommandLine(myPhpBinary.getPath(), command);
        try {
          final CapturingProcessHandler processHandler = new CapturingProcessHandler(commandLine);
          ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
          ProcessOutput output =
            indicator == null
            // without a progress indicator the process is bounded by a fixed timeout
            ? processHandler.runProcess(TIMEOUT)
            : processHandler.runProcessWithProgressIndicator(indicator);
          outputRef.set(output);
        }
        catch (ExecutionException e) {
          exceptionRef.set(e);
        }
      }, title, true, myProject, myMainPanel);

      if (!exceptionRef.isNull()) {
        throw exceptionRef.get();
      }

      return outputRef.get();
    }
    else {
      return null;
    }
  }

  @NotNull
  public ResultMessage reloadInterpreter(@Nullable final VirtualFile phpBinary) {
    if (phpBinary == null) {
      myLastLoadedInfo = null;
      myLastLoadedNonPersistedInfo = null;
      resetPhpInfo();
      final String message = PhpBundle.message("validation.value.is.not.specified.or.invalid", "PHP executable");
      return new ResultMessage(message, MessageType.ERROR);
    }

    try {
      // Uses the options currently configured in the form, so the phpinfo data matches what a run
      // with these options would see.
      final List<PhpConfigurationOption> options = getConfigurationOption();
      final Pair<PhpInfo, PhpNonPersistedInfo> wholePhpInfo =
        PhpInfoUtil.getWholePhpInfo(myProject, phpBinary.getPresentableUrl(), mySdkAdditionalData, options, myMainPanel);
      myLastLoadedInfo = wholePhpInfo.getFirst();
      myLastLoadedNonPersistedInfo = wholePhpInfo.getSecond();
      LOG.assertTrue(myLastLoadedInfo != null);
      LOG.debug("PHP Debugger was updated: " + myLastLoadedInfo.getDebuggers());
      resetPhpInfo();
      return new ResultMessage(PhpBundle.message("PhpInterpreterConfigurable.updated.phpinfo"), MessageType.INFO);
    }
    catch (ExecutionException | InterruptedException e) {
      LOG.debug(e.getMessage());
      myLastLoadedInfo = null;
      myLastLoadedNonPersistedInfo = null;
      resetPhpInfo();
      final String message =
        StringUtil.notNullize(e.getMessage(), PhpBundle.message("PhpInterpreterConfigurable.can.not.updated.phpinfo"));
      return new ResultMessage(message, MessageType.ERROR);
    }
  }

  @Override
  protected @NotNull ResultMessage reloadPhpInfo() {
    return reloadInterpreter(myPhpBinary);
  }

  /**
   * Blocks reloading while a lookup is pending, since myPhpBinary may still change, and while no
   * binary is resolved.
   */
  @Override
  protected boolean canReloadPhpInfo() {
    return myReloadAlarm.isEmpty() && myPhpBinary != null;
  }

  @NotNull
  @Override
  protected @NlsSafe String getPresentableInterpreterPath(@NotNull final String name,
                                                          @NotNull final PhpSdkAdditionalData data,
                                                          @NotNull final PhpInterpreter interpreter) {
    // A null home path becomes an empty string before separators are converted for the current
    // system.
    return FileUtil.toSystemDependentName(StringUtil.notNullize(getInterpreterPath(name, data, interpreter)));
  }

  @Override
  public void reset(@NotNull String name, @NotNull PhpSdkAdditionalData data, @NotNull PhpInterpreter interpreter) {
    // Listeners are detached while the inherited reset fills the fields, so that filling does not
    // schedule lookups; one explicit lookup is scheduled afterwards instead.
    myPathTextField.getTextField().getDocument().removeDocumentListener(myPathTextFieldListener);
    myDebuggerExtensionTextField.getTextField().getDocument().removeDocumentListener(myDebuggerPathTextFieldListener);
    super.reset(name, data, interpreter);
    myDebuggerExtensionTextField.getTextField().getDocument().addDocumentListener(myDebuggerPathTextFieldListener);
    myPathTextField.getTextField().getDocument().addDocumentListener(myPathTextFieldListener);
    UIUtil.invokeLaterIfNeeded(() -> {
      // Reruns PHP only when either part of the loaded data is missing; otherwise the form is
      // refreshed from the cached data.
      scheduleInfoComputation(myLastLoadedInfo == null || myLastLoadedNonPersistedInfo == null);
    });
  }

  public void downloadXdebug() {
    try {
      // Raw phpinfo output is fetched from the path text and the options currently in the form,
      // not from the resolved binary, and is passed to the downloader.
      ProcessOutput wholePhpInfo = PhpInfoUtil.getWholeRawPhpInfo(myProject, myPathTextField.getText(),
                                                                  mySdkAdditionalData,
                                                                  PhpConfigurationOption.convert(myOptionsComponent.getConfigurationOptionsData()),
                                                                  myMainPanel, false);
      setXdebugLoading();
      String interpreterHomePath = myPathTextField.getText();
      // Progress is tracked by the installation service per interpreter home path;
      // updateXdebugInstallLink asks the service so the loading state survives a reset of the
      // form.
      myXdebugInstallationService.onStarted(interpreterHomePath);
      XdebugDownloader.getInstance(myProject,
                                   wholePhpInfo.getStdout(),
                                   null, interpreterHomePath).downloadAndInstall((processOutput) -> {
        myProject.getService(XdebugInstallationService.class).onFinished(interpreterHomePath);
        processXdebugInstallationOutput(processOutput);
        updateXdebugInstallLink();
      });
    }
    catch (ExecutionException | InterruptedException exception) {
      showXdebugWasNotInstalledNotification(exception.getMessage());
    }
  }

  private void processXdebugInstallationOutput(ProcessOutput processOutput) {
    // A null output reports failure with a balloon only; a non-zero exit code also shows a
    // notification carrying stderr.
    if (processOutput == null) {
      showXdebugWasNotInstalledBalloon();
    }
    else if (processOutput.getExitCode() == 0) {
      showXdebugWasInstalled();
      // After a successful install the phpinfo data is reloaded so the debugger list and the
      // link's visibility are updated.
      reloadPhpInfo();
    }
    else {
      showXdebugWasNotInstalledNotification(processOutput.getStderr());
      showXdebugWasNotInstalledBalloon();
    }
  }

  private void updateXdebugInstallLink() {
    if (myXdebugInstallationService.isInstallationInProgress(myPathTextField.getText())) {
      setXdebugLoading();
    }
    else {
      setXdebugNotInstalled();
    }
    // The link is shown only when phpinfo data is loaded and lists no debugger; with no data it is
    // hidden.
    myInstallXdebugHyperlinkLabel.setVisible(myLastLoadedInfo != null && myLastLoadedInfo.getDebuggers().isEmpty());
  }

  private void setXdebugLoading() {
    // An animated icon with no text replaces the link while an installation runs.
    myInstallXdebugHyperlinkLabel.setIcon(new AnimatedIcon.Default());
    myInstallXdebugHyperlinkLabel.setText(null);
  }

  private void setXdebugNotInstalled() {
    myInstallXdebugHyperlinkLabel.setHyperlinkText(PhpBundle.message("PhpInterpreterConfigurable.download.xdebug.extension"));
    myInstallXdebugHyperlinkLabel.setIcon(null);
  }

  private void showXdebugWasNotInstalledNotification(@NlsSafe String errorMessage) {
    UIUtil.invokeLaterIfNeeded(() -> {
      PhpDebugUtil.getNotificationGroup()
                  .createNotification(PhpBundle.message("PhpInterpreterConfigurable.xdebug.was.not.installed"), errorMessage,
                                      NotificationType.ERROR).notify(myProject);
    });
  }

  private void showXdebugWasNotInstalledBalloon() {
    UIUtil.invokeLaterIfNeeded(
      () -> PhpUiUtil.showBalloon(PhpBundle.message("PhpInterpreterConfigurable.xdebug.was.not.installed"), MessageType.ERROR,
                                  myPhpDebuggerPanel));
  }

  private void showXdebugWasInstalled() {
    UIUtil.invokeLaterIfNeeded(() -> {
      PhpDebugUtil.getNotificationGroup()
                  .createNotification(PhpBundle.message("PhpInterpreterConfigurable.xdebug.was.successfully.installed"),
                                      MessageType.INFO).notify(myProject);

      PhpUiUtil.showBalloon(PhpBundle.message("PhpInterpreterConfigurable.xdebug.was.successfully.installed"), MessageType.INFO,
                            myPhpDebuggerPanel);
    });
  }

  @Override
  public void disposeUIResources() {
    myPathTextField.getTextField().getDocument().removeDocumentListener(myPathTextFieldListener);
    myDebuggerExtensionTextField.getTextField().getDocument().removeDocumentListener(myDebuggerPathTextFieldListener);
    // Set before disposing so any listener event still queued returns early instead of adding
    // requests to a disposed alarm.
    myDisposed = true;
    Disposer.dispose(myDisposable);
    super.disposeUIResources();
  }
}
