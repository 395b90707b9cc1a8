/*
 * Detects a composer.json whose vendor directory is missing and then either runs composer install
 * silently or shows a suggestion notification. Opening the project, config initialization,
 * composer.json edits and the missing-vendor setting turning on all call
 * scheduleComposerInstallNotification. That method debounces on a pooled alarm, computes the file
 * and the silent-install flag in a non-blocking read action, and acts on the result on the UI
 * thread. An atomic flag keeps notifications from stacking, and "do not ask again" switches off
 * the setting that isEnabled reads.
 */
package com.jetbrains.php.composer.json;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Alarm;
import com.intellij.util.concurrency.NonUrgentExecutor;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresEdt;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigListener;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.ComposerInstallAction;
import com.jetbrains.php.composer.actions.update.ComposerConfigFileListener;
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerInstallNotifier implements ComposerConfigFileListener, Disposable {
  /**
   * Used on project open and when the missing-vendor setting switches on.
   */
  private static final long INITIAL_DELAY_SECONDS = 1;
  /**
   * A longer wait after config changes: each new call cancels the pending check, so a series of
   * edits leads to a single check.
   */
  private static final long COMPOSER_CHANGE_DELAY_SECONDS = 3;
  /**
   * isAllowedPlace is overridden to return true, so the action runs from the notification button
   * and from the silent path whatever the action place.
   */
  private static final ComposerInstallAction INSTALL_ACTION = new ComposerInstallAction() {
    @Override
    protected boolean isAllowedPlace(@Nullable String place) {
      return true;
    }
  };

  private final Alarm mySchedulingAlarm;
  private final Project myProject;
  @NonNls private static final String NOTIFICATION_GROUP_ID = "Run 'composer install'";
  /**
   * Set while a notification is being shown, so a second notification is not stacked on top of it.
   */
  private final AtomicBoolean isNotificationShown = new AtomicBoolean(false);

  public ComposerInstallNotifier(Project project) {
    myProject = project;
    // The alarm is parented to this disposable, so pending requests are dropped when the service
    // is disposed.
    mySchedulingAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
    ComposerDataService.getInstance(project).addConfigListener(new ComposerConfigListener() {
      @Override
      public void notifyAboutMissingVendorChanged(boolean newStatus) {
        // Only the switch to true schedules a check; switching the setting off schedules nothing.
        if (newStatus) {
          scheduleComposerInstallNotification(INITIAL_DELAY_SECONDS);
        }
      }
    });
  }

  @Override
  public void composerConfigInitialized() {
    scheduleComposerInstallNotification(COMPOSER_CHANGE_DELAY_SECONDS);
  }

  @Override
  public void composerJsonChanged() {
    scheduleComposerInstallNotification(COMPOSER_CHANGE_DELAY_SECONDS);
  }

  public static ComposerInstallNotifier getInstance(Project project) {
    return project.getService(ComposerInstallNotifier.class);
  }

  @Override
  public void dispose() {
  }

  private void scheduleComposerInstallNotification(long delaySeconds) {
    // The same check is repeated in notify because the setting may change during the delay.
    if (!isEnabled()) {
      return;
    }

    // Debounce example: changes at 0 s and 2 s with a 3 s delay lead to one check at 5 s.
    mySchedulingAlarm.cancelAllRequests();
    mySchedulingAlarm.addRequest(() -> {
      // expireWith(this) cancels the computation if the service is disposed. The result is then
      // handed to the UI thread in non-modal state.
      ReadAction.nonBlocking(this::computeNotificationData)
        .finishOnUiThread(ModalityState.nonModal(), this::processNotificationData)
        .expireWith(this)
        .submit(NonUrgentExecutor.getInstance());
    }, TimeUnit.SECONDS.toMillis(delaySeconds));
  }

  @RequiresReadLock
  private Pair<VirtualFile, Boolean> computeNotificationData() {
    ThreadingAssertions.softAssertReadAccess();
    VirtualFile composerFile = getComposerFileWithoutVendor(myProject);

    // The silent-install setting is read only when a composer file without vendor was found.
    boolean installSilently = composerFile != null && PhpComposerUtil.shouldRunComposerInstallSilently();
    return new Pair<>(composerFile, installSilently);
  }

  @RequiresEdt
  private void processNotificationData(Pair<VirtualFile, Boolean> pair) {
    ThreadingAssertions.assertEventDispatchThread();
    VirtualFile composerFileWithoutVendor = pair.first;
    // A null file means there is no config path, the file was not found, or vendor exists, so
    // there is nothing to do.
    if (composerFileWithoutVendor == null) {
      return;
    }
    boolean installSilently = pair.second;
    if (installSilently) {
      INSTALL_ACTION.act(myProject, composerFileWithoutVendor, "forced by headless");
    }
    else {
      showNotification();
    }
  }


  private boolean isEnabled() {
    // In unit-test mode every entry point returns early, so tests never schedule checks or show
    // notifications.
    return ComposerDataService.getInstance(myProject).isNotifyAboutMissingVendor() && !ApplicationManager.getApplication().isUnitTestMode();
  }

  private void showNotification() {
    Notification notification = NotificationGroupManager.getInstance()
      .getNotificationGroup(NOTIFICATION_GROUP_ID)
      .createNotification(PhpBundle.message("notification.content.vendor.directory.not.found"), NotificationType.INFORMATION);
    notification.setSuggestionType(true);
    notification.addAction(
      NotificationAction.create(PhpBundle.message("action.run.composer.install.text"), (e, n) -> {
        INSTALL_ACTION.actionPerformed(e);
        // The notification is expired after install starts so that the prompt does not linger.
        notification.expire();
      }));
    notification.addAction(
      NotificationAction.createSimple(PhpBundle.message("do.not.ask.again"), () -> {
        // Turning the setting off makes isEnabled false, so later schedule and notify calls return
        // early.
        ComposerDataService.getInstance(myProject).setNotifyAboutMissingVendor(false);
        notification.expire();
      }));
    notify(notification);
  }

  private void notify(Notification notification) {
    if (!isEnabled()) {
      return;
    }

    // compareAndSet lets only one caller through: while the flag is true, further notifications
    // are dropped without being shown.
    if (isNotificationShown.compareAndSet(false, true)) {
      notification.notify(myProject);
      Balloon balloon = notification.getBalloon();
      if (balloon != null) {
        // Closing the balloon clears the flag, which allows the next detection to notify again.
        balloon.addListener(new JBPopupListener() {
          @Override
          public void onClosed(@NotNull LightweightWindowEvent event) {
            isNotificationShown.set(false);
          }
        });
      }
      // A notification that is already expired right after notify clears the flag at once.
      if (notification.isExpired()) {
        isNotificationShown.set(false);
      }
    }
  }

  /**
   * Schedules the first check with the short delay.
   */
  public void onProjectOpened() {
    scheduleComposerInstallNotification(INITIAL_DELAY_SECONDS);
  }

  @ApiStatus.Internal
  public static @Nullable VirtualFile getComposerFileWithoutVendor(Project project) {
    final ComposerDataService composerDataService = ComposerDataService.getInstance(project);
    if (composerDataService == null) {
      return null;
    }
    String configPath = composerDataService.getConfigPath();
    if (configPath == null) {
      return null;
    }
    VirtualFile composerFile = LocalFileSystem.getInstance().findFileByPath(configPath);
    // Returns the config file only when it exists on disk and the library service reports no
    // vendor directory.
    if (composerFile != null &&
        !ComposerLibraryServiceFactory.getInstance(project, (VirtualFile)null).vendorDirExists()) {
      return composerFile;
    }
    return null;
  }
}
