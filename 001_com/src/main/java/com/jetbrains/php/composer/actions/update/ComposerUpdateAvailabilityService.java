/*
 * Collects Composer config files whose packages may have newer versions and debounces those
 * requests through a one-second EDT alarm. When the alarm fires, it starts a background task that
 * simulates a Composer update for each distinct config in parallel on a shared executor. Configs
 * are queued by explicit requests or when an editor opens a file that is itself a config, and runs
 * only happen while the update-availability setting is on. Each job stores the parsed
 * package-to-version map in the per-config versions service and restarts highlighting of that
 * file. A new run cancels the previous indicator, and disposal cancels the current one.
 */
package com.jetbrains.php.composer.actions.update;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.SingleAlarm;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigListener;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.ComposerCommandRunner;
import com.jetbrains.php.composer.actions.ComposerOptionsManager;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.composer.execution.ComposerExecution;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerUpdateAvailabilityService implements Disposable {
  /**
   * Static, so update simulations from every project share one pool created by the helper from
   * this name and key.
   */
  private static final ExecutorService EXECUTOR =
    ComposerUtils.createExecutorService("Composer Available Packages Versions", "php.composer.available.package.versions.max.threads");

  private final Project myProject;
  /**
   * Indicator of the latest background run; it is swapped atomically so a new run can cancel the
   * previous one, and dispose reads it to cancel.
   */
  private final AtomicReference<@Nullable ProgressIndicator> myProgressIndicator = new AtomicReference<>();
  private final SingleAlarm myAlarm;
  /**
   * Set only while the setting is on; disposing it drops the message bus subscription made for
   * opened files.
   */
  private @Nullable Disposable myFileOpenListenerDisposable;
  /**
   * Pending configs; a concurrent queue because the EDT adds while executor threads count and
   * remove entries, and it may hold the same config several times.
   */
  private final Collection<VirtualFile> myConfigsToUpdate = new ConcurrentLinkedQueue<>();

  ComposerUpdateAvailabilityService(@NotNull Project project, @NotNull CoroutineScope coroutineScope) {
    myProject = project;
    // Each request cancels and re-arms the alarm, so a burst of requests within one second leads
    // to a single run of the no-argument update on the EDT.
    myAlarm = SingleAlarm.singleEdtAlarm(1_000, coroutineScope, this::updateAvailablePackageVersions);

    createOrUpdateFileOpenedListener();
    // When the setting changes, the file-open listener is rebuilt or dropped and every known
    // config is queued, so turning the setting on refreshes all configs at once.
    ComposerDataService.getInstance(project).addConfigListener(new ComposerConfigListener() {
      @Override
      public void loadUpdateAvailabilityStatusChanged() {
        createOrUpdateFileOpenedListener();
        updateAvailablePackageVersions(ComposerConfigManager.getInstance(project).getAllConfigs().toArray(VirtualFile.EMPTY_ARRAY));
      }
    });
  }

  /**
   * Disposes any previous subscription first, so repeated calls never leave two listeners; a new
   * one is made only while the setting is on.
   */
  private void createOrUpdateFileOpenedListener() {
    if (myFileOpenListenerDisposable != null) {
      Disposer.dispose(myFileOpenListenerDisposable);
    }

    if (isLoadUpdateAvailability()) {
      myFileOpenListenerDisposable = Disposer.newDisposable();
      // Registered under this service, so disposing the service also ends the subscription.
      Disposer.register(this, myFileOpenListenerDisposable);

      myProject.getMessageBus().connect(myFileOpenListenerDisposable).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
        @Override
        public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
          ComposerConfigManager composerConfigManager = ComposerConfigManager.getInstance(myProject);
          // A file counts as a config only when the config path resolved for it is its own path,
          // so opening other project files queues nothing.
          if (Objects.equals(composerConfigManager.getConfigPath(file), file.getPath())) {
            updateAvailablePackageVersions(file);
          }
        }
      });
    }
  }

  /**
   * Queues one config and restarts the debounce; repeated calls within the delay collapse into one
   * run.
   */
  void scheduleUpdateAvailablePackageVersions(VirtualFile config) {
    myConfigsToUpdate.add(config);
    myAlarm.cancelAndRequest(true);
  }

  void updateAvailablePackageVersions(VirtualFile... configs) {
    ContainerUtil.addAll(myConfigsToUpdate, configs);
    myAlarm.cancelAndRequest(true);
  }

  /**
   * Runs on the EDT when the alarm fires; if the setting is off, the project is untrusted or
   * Composer is not configured, it returns and leaves the queue as it is.
   */
  private void updateAvailablePackageVersions() {
    if (!isLoadUpdateAvailability()) {
      return;
    }
    if (!TrustedProjects.isProjectTrusted(myProject)) {
      return;
    }

    ComposerDataService dataService = ComposerDataService.getInstance(myProject);
    ComposerExecution execution = dataService.getComposerExecution();
    if (!execution.isWellConfigured(myProject, true)) {
      return;
    }

    Task.Backgroundable task = new Task.Backgroundable(myProject, PhpBundle.message("framework.composer.loading.update.availability")) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        // Snapshot into a set, so a config queued several times is simulated only once per run.
        final Set<VirtualFile> uniqConfigs = new HashSet<>(myConfigsToUpdate);
        // A single config keeps the indicator indeterminate; with several, each finished config
        // advances it by step, e.g. four configs give 0.25 each.
        if (uniqConfigs.size() > 1) {
          indicator.setIndeterminate(false);
        }

        double step = 1.0 / uniqConfigs.size();
        // One async job per config on the shared executor; joining them all keeps the task and its
        // indicator alive until every job ends, and a failed job makes join throw.
        List<CompletableFuture<Void>> futures = ContainerUtil.map(uniqConfigs, configFile -> CompletableFuture.runAsync(() -> updateAvailablePackageVersions(indicator, configFile, step), EXECUTOR));
        for (CompletableFuture<Void> future : futures) {
          future.join();
        }
      }
    };

    // The new indicator is installed before the old one is cancelled, so dispose always sees the
    // latest run.
    ProgressIndicator oldIndicator = myProgressIndicator.getAndSet(new BackgroundableProcessIndicator(task));
    if (oldIndicator != null) {
      // Snapshot taken before cancelling and re-added afterwards, so configs a cancelled worker
      // might still remove stay queued for the new task; the extra copies collapse in the task's
      // set.
      Collection<VirtualFile> unprocessedFiles = new HashSet<>(myConfigsToUpdate);
      oldIndicator.cancel();
      myConfigsToUpdate.addAll(unprocessedFiles);
    }
    ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, myProgressIndicator.get());
  }

  /**
   * Per-config job on an executor thread: it simulates the update, stores the result, refreshes
   * highlighting and then dequeues the config.
   */
  private void updateAvailablePackageVersions(@NotNull ProgressIndicator indicator, VirtualFile configFile, double step) {
    indicator.checkCanceled();
    // Counted up front, so only copies queued when this job starts are removed at the end; a
    // request for the same config that arrives during the simulation stays pending.
    int numberFilesToRemove = ContainerUtil.count(myConfigsToUpdate, file -> file.equals(configFile));

    ComposerExecution execution = ComposerDataService.getInstance(myProject).getComposerExecution();
    CheckForUpdateResult res = executeCommand(indicator, execution, myProject, configFile);

    // A run cancelled during the command stops here, storing nothing and leaving the config
    // queued.
    indicator.checkCanceled();

    // Without a versions service for this config the results are dropped, but the file's
    // highlighting is still restarted.
    ComposerAvailablePackageVersionsService packageVersionsService = ComposerAvailablePackageVersionsService.getInstance(myProject, configFile);
    if (packageVersionsService != null) {
      packageVersionsService.updateAvailableVersions(res.myReadyToUpdatePackages);
    }

    // PSI lookup needs a read action; restarting the daemon on the file recomputes its line
    // markers from the new versions.
    ReadAction.run(() -> {
      if (myProject.isDisposed()) {
        return;
      }

      PsiFile psiFile = PsiManager.getInstance(myProject).findFile(configFile);
      if (psiFile != null) {
        DaemonCodeAnalyzer.getInstance(myProject).restart(psiFile);
      }
    });

    for (int i = 0; i < numberFilesToRemove; i++) {
      // Each remove drops one occurrence, so the loop removes exactly the counted copies.
      myConfigsToUpdate.remove(configFile);
    }

    // The exact progress is unknown, so the fraction stops at 99%
    if (!indicator.isIndeterminate()) {
      indicator.setFraction(Math.min(0.99, indicator.getFraction() + step));
    }
  }

  private boolean isLoadUpdateAvailability() {
    return ComposerDataService.getInstance(myProject).isLoadUpdateAvailability();
  }

  /**
   * Runs the update simulation command plus the user's install options in the config's directory,
   * captures its text output, and returns the runner's result with the parsed
   * package-to-target-version map.
   */
  public static @NotNull CheckForUpdateResult executeCommand(@NotNull ProgressIndicator indicator,
                                                             @NotNull ComposerExecution execution,
                                                             @NotNull Project project,
                                                             @NotNull VirtualFile configFile) {
    ComposerCommandRunner executor = new ComposerCommandRunner(execution,
                                                               project,
                                                               configFile.getParent().getPath(),
                                                               indicator);
    List<String> command = ComposerUtils.getUpdateSimulationCommand();
    // Options are split like a command line, so quoted arguments stay whole.
    List<String> options = ParametersListUtil.parse(ComposerOptionsManager.getInstallCommandLineOptions(project));

    // we need to capture the output of the update simulation command
    OutputCapturingAdapter outputCapturingProcessListener = new OutputCapturingAdapter();
    ComposerCommandRunner.ExecutionResult executionResult = executor.runCommand(
      ContainerUtil.concat(command, options),
      outputCapturingProcessListener
    );

    // Holds every text chunk the listener received, whatever its output type.
    String commandOutput = outputCapturingProcessListener.getOutput();
    return new CheckForUpdateResult(executionResult, ComposerUpdateOutputParser.parseReadyToUpdatePackages(commandOutput));
  }

  @Override
  public void dispose() {
    final ProgressIndicator progressIndicator = myProgressIndicator.get();
    if (progressIndicator != null) {
      progressIndicator.cancel();
    }
  }

  /**
   * Appends each text chunk regardless of output type; StringBuffer synchronizes each append, so
   * chunks delivered from process reader threads are added whole.
   */
  private static class OutputCapturingAdapter extends ProcessAdapter {
    private final StringBuffer myOutputBuilder = new StringBuffer();

    @Override
    public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
      myOutputBuilder.append(event.getText());
    }

    public String getOutput() {
      return myOutputBuilder.toString();
    }
  }

  /**
   * Immutable pair of the command's execution result and the package-to-target-version map parsed
   * from its output.
   */
  public static final class CheckForUpdateResult {
    public final @NotNull ComposerCommandRunner.ExecutionResult myExecutionResult;
    public final @NotNull Map<@NlsSafe String, @NlsSafe String> myReadyToUpdatePackages;

    private CheckForUpdateResult(@NotNull ComposerCommandRunner.ExecutionResult executionResult,
                                 @NotNull Map<@NlsSafe String, @NlsSafe String> readyToUpdatePackages) {
      myExecutionResult = executionResult;
      myReadyToUpdatePackages = readyToUpdatePackages;
    }
  }
}
