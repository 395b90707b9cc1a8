/*
 * Shows the version of a PHP test framework executable in a label and stores it in
 * PhpTestFrameworkVersionCache. Choosing a file in the form schedules a debounced detection on a
 * pooled-thread alarm, and the toolbar reload action calls reloadVersion directly. reloadVersion
 * picks an interpreter, runs the detector and records the result in myLastLoadedVersion. It then
 * writes the path and version back to the form and label on the UI thread. apply, reset and
 * isModified move that value between the component and the cache, and after disposal no new
 * detections are scheduled.
 */
package com.jetbrains.php.testFramework.ui;

import com.intellij.execution.ExecutionException;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Alarm;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.testFramework.PhpTestFrameworkBySdkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.ui.ResultMessage;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestFrameworkVersionComponent implements PhpTestAdditionalInfoComponent {
  private static final Logger LOG = Logger.getInstance(PhpTestFrameworkVersionComponent.class);

  private final Project myProject;
  private final JPanel myMainPanel;
  private final PhpTestFrameworkBaseConfigurableForm myForm;
  private final PhpTestFrameworkVersionLabel myVersionLabel;
  private final PhpTestFrameworkType myFrameworkType;
  private final PhpTestFrameworkVersionDetector myDetector;
  /**
   * Holds the detected version, an explanatory message when no local interpreter was configured,
   * or null when unknown or failed. apply saves this value to the cache.
   */
  @Nullable private String myLastLoadedVersion;

  private @NotNull final Alarm myReloadAlarm;
  private boolean myDisposed = false;

  public PhpTestFrameworkVersionComponent(@NotNull Project project,
                                          @NotNull PhpTestFrameworkType frameworkType,
                                          @NotNull PhpTestFrameworkVersionDetector detector,
                                          @NotNull PhpTestFrameworkBaseConfigurableForm form) {
    myProject = project;
    myForm = form;
    myFrameworkType = frameworkType;
    myDetector = detector;
    myMainPanel = new JPanel(new BorderLayout());

    myVersionLabel = new PhpTestFrameworkVersionLabel(frameworkType.getDisplayName());
    myMainPanel.add(myVersionLabel, BorderLayout.WEST);

    myReloadAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD);
    // The reload action also receives the alarm's isEmpty check.
    form.setActionsToolbar(PhpUiUtil.createReloadAction(this::reloadVersion, myReloadAlarm::isEmpty));
    form.addExecutionPathListener(
      new PhpTestFrameworkBaseConfigurableForm.PhpFilePathUpdateListener() {
        @Override
        public void onFileChosen(@NotNull String path) {
          scheduleInfoComputation();
        }

        @Override
        public void onFileUpdated(@NotNull String path) {
          // the version is reloaded only when a file is chosen
        }
      }
    );

    myLastLoadedVersion = PhpTestFrameworkVersionCache.getCache(myProject, myForm.getConfiguration());
  }

  public @Nullable String getVersion() {
    return myLastLoadedVersion;
  }

  public void scheduleInfoComputation() {
    if (myDisposed) return;

    // Cancelling first means several file choices within 200 ms lead to a single detection.
    myReloadAlarm.cancelAllRequests();
    myReloadAlarm.addRequest(this::reloadVersion, 200);
  }

  private @NotNull ResultMessage reloadVersion() {
    String toolName = myFrameworkType.getDisplayName();
    // In an untrusted project nothing is executed and the previous version stays as it was.
    if (!TrustedProjects.isProjectTrusted(myProject)) {
      return new ResultMessage(PhpBundle.message("php.test.framework.untrusted.reload", toolName), MessageType.WARNING);
    }

    PhpTestFrameworkConfiguration configuration = myForm.getConfiguration();
    ResultMessage result = null;

    PhpInterpreter interpreter = null;
    boolean tryAnotherLocal = false;
    // A per-SDK configuration uses its own interpreter id. Otherwise the project interpreter is
    // used, replaced by the first non-remote interpreter when it is missing or remote. If none is
    // found, the error below is returned.
    if (configuration instanceof PhpTestFrameworkBySdkConfiguration) {
      var id = ((PhpTestFrameworkBySdkConfiguration)configuration).getInterpreterId();
      interpreter = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterById(id);
    } else {
      interpreter = PhpProjectConfigurationFacade.getInstance(myProject).getInterpreter();
      if (interpreter == null || interpreter.isRemote()) {
        interpreter = ContainerUtil.find(PhpInterpretersManagerImpl.getInstance(myProject).getInterpreters(), it -> !it.isRemote());
        tryAnotherLocal = true;
      }
    }
    if (interpreter == null) {
      return new ResultMessage(PhpBundle.message("php.test.framework.configuration.ui.select.interpreter", toolName), MessageType.ERROR);
    }

    String path = myForm.getPathToExecutable();
    // The resolved path may differ from the form's text; resetVersion then writes it back to the
    // form.
    String newPath = PhpTestFrameworkVersionDetector.getPathToExecutable(toolName, path, configuration.isLocal());
    try {
      // An empty version string becomes null.
      myLastLoadedVersion = StringUtil.nullize(myDetector.getVersion(myProject, interpreter, newPath).toString());

      String message = PhpBundle.message("php.test.framework.configuration.updated.version", toolName);
      result = new ResultMessage(message, MessageType.INFO);
    } catch (ExecutionException e) {
      myLastLoadedVersion = null;
      // The exception's message is shown when present, otherwise the generic can-not-update
      // message.
      String message = StringUtil.notNullize(
        e.getMessage(), PhpBundle.message("php.test.framework.configuration.can.not.update", toolName)
      );
      result = new ResultMessage(message, MessageType.ERROR);
      LOG.warn(e);
    }

    // After falling back from the project interpreter, a missing version is replaced by a message.
    // That message is displayed and is also what apply caches.
    if (myLastLoadedVersion == null && tryAnotherLocal) {
      myLastLoadedVersion = PhpBundle.message("php.test.framework.default.interpreter.is.not.local", toolName);
    }

    resetVersion(newPath, myLastLoadedVersion);

    return result;
  }

  private void resetVersion(@Nullable String path, @Nullable String version) {
    // reloadVersion runs on a pooled thread, so form and label changes are made on the UI thread
    // while the caller waits. The form path is replaced only when the new path is non-empty and
    // not equal under FileUtil.pathsEqual.
    UIUtil.invokeAndWaitIfNeeded((Runnable)() -> {
      String oldPath = myForm.getPathToExecutable();
      if (StringUtil.isNotEmpty(path) && !FileUtil.pathsEqual(oldPath, path)) {
        myForm.setPathToExecutable(path);
      }

      myVersionLabel.setVersion(version);
    });
  }

  @Override
  public @NotNull JComponent getComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified(@NotNull PhpTestFrameworkConfiguration state) {
    // StringUtil.equals treats two nulls as equal, so an empty cache and no detected version count
    // as unmodified.
    return !StringUtil.equals(PhpTestFrameworkVersionCache.getCache(myProject, state), myLastLoadedVersion);
  }

  @Override
  public void apply(@NotNull PhpTestFrameworkConfiguration state) {
    PhpTestFrameworkVersionCache.setCache(myProject, state, myLastLoadedVersion);
  }

  @Override
  public void reset(@NotNull PhpTestFrameworkConfiguration state) {
    myLastLoadedVersion = PhpTestFrameworkVersionCache.getCache(myProject, state);
    // With no cached version, detection is scheduled later on the UI thread, except in unit test
    // mode. Otherwise the cached value is shown along with the configuration's executable path.
    if (myLastLoadedVersion == null && !ApplicationManager.getApplication().isUnitTestMode()) {
      UIUtil.invokeLaterIfNeeded(this::scheduleInfoComputation);
    } else {
      resetVersion(state.getExecutablePath(), myLastLoadedVersion);
    }
  }

  @Override
  public void disposeUIResources() {
    // The flag makes scheduleInfoComputation return early, so no requests reach the disposed
    // alarm.
    myDisposed = true;
    Disposer.dispose(myReloadAlarm);
  }
}
