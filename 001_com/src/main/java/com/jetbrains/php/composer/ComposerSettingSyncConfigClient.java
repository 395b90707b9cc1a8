/*
 * Lets a Composer config client copy values from composer.json into IDE settings while Composer
 * synchronization is on, and decides whether that synchronization starts on. consume is the entry
 * point for a parsed config element: it applies the setting only when the project's stored state
 * is SYNCHRONIZE, or in a headless run outside unit tests, and then logs the change.
 * initOrSuggestSync asks every sync client, off the UI thread, whether its settings are still
 * default for every config it accepts. If so, sync is switched on directly; otherwise a
 * notification offers enable and disable actions, both routed through setSyncState.
 */
package com.jetbrains.php.composer;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.actions.log.ComposerLogService;
import com.jetbrains.php.composer.configData.ComposerConfigClient;
import com.jetbrains.php.composer.configData.ComposerConfigManager;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>By default, IDE will try to keep settings in sync with composer.json file when this synchronization is enabled</p>
 */
public interface ComposerSettingSyncConfigClient<T> extends ComposerConfigClient<T> {

  Logger LOG = Logger.getInstance(ComposerSettingSyncConfigClient.class);

  /**
   * Words put into the sync-state log title by setSyncState.
   */
  String DISABLED = "disabled";
  String ENABLED = "enabled";

  /**
   * consume passes a callback that logs the change through notifyAboutUpdates, using
   * getSettingTitle and showSettings.
   */
  void updateSetting(@NotNull Project project, @Nullable T psiElement, @NotNull Runnable onSettingsChanged);

  @NotNull
  String getSettingTitle();

  @NotNull
  ComposerLogMessageBuilder.Settings showSettings();

  /**
   * Returning true means a client that does not override this never stops isDefaultAllSettings
   * from enabling sync automatically.
   */
  default boolean isDefaultSettings(@NotNull Project project, @Nullable String composerJsonPath) {
    return true;
  }

  @Override
  default void consume(@Nullable T element, @NotNull Project project) {
    if (element == null) {
      return;
    }
    final Application app = ApplicationManager.getApplication();
    final ComposerDataService composerDataService = ComposerDataService.getInstance(project);
    // && binds tighter than ||, so a headless run that is not a unit test applies settings
    // whatever the stored state is.
    if (composerDataService.getSynchronizationState() == ComposerDataService.SynchronizationState.SYNCHRONIZE
        || app.isHeadlessEnvironment() && !app.isUnitTestMode()) {
      LOG.info("Composer synchronization is enabled -> update IDE settings based on composer.json");
      updateSetting(project, element, () -> notifyAboutUpdates(project, getSettingTitle(), showSettings()));
    }
  }

  static void initOrSuggestSync(@NotNull Project project) {
    // The check runs in a non-blocking read action once indexes are ready; its result reaches the
    // UI thread in non-modal state, and the work goes to the application executor, so the caller
    // does not wait.
    ReadAction.nonBlocking(() -> isDefaultAllSettings(project))
      .inSmartMode(project)
      .finishOnUiThread(ModalityState.nonModal(), isDefault -> {
        // All settings are still default, so there are no user values to overwrite and sync is
        // enabled without asking.
        if (isDefault) {
          setSyncState(ComposerDataService.SynchronizationState.SYNCHRONIZE, project);
        }
        else {
          final String title = PhpBundle.message("actions.detect.common.setting.from.composer.suggest.title");
          final String message = PhpBundle.message("action.detect.user.settings.state.overwritten.short");
          ComposerNotifierUtils.showNotification(
            project,
            title, message,
            getSyncStateAction(project, ComposerDataService.SynchronizationState.SYNCHRONIZE),
            getSyncStateAction(project, ComposerDataService.SynchronizationState.DONT_SYNCHRONIZE));
        }
      }).submit(AppExecutorUtil.getAppExecutorService());
  }

  static void setSyncState(@NotNull ComposerDataService.SynchronizationState state, @NotNull Project project) {
    // Deferred until the project leaves dumb mode, so the state change and log entry happen after
    // indexing.
    DumbService.getInstance(project).smartInvokeLater(() -> {
      final ComposerDataService service = ComposerDataService.getInstance(project);
      service.setSynchronizationState(state);
      final String title = PhpBundle.message("actions.detect.common.settings.composer.sync.state.title",
                                             state == ComposerDataService.SynchronizationState.SYNCHRONIZE ? ENABLED : DISABLED);
      ComposerLogService.getInstance(project).report(title, ComposerLogMessageBuilder.Settings.COMPOSER, true, null, false);
    });
  }

  static void notifyAboutUpdates(@NotNull Project project,
                                 @NotNull String settingTitle,
                                 ComposerLogMessageBuilder.Settings settings) {
    final String title = PhpBundle.message("actions.detect.common.settings.updated.from.composer.title", settingTitle);
    ComposerLogService.getInstance(project).report(title, settings, true, null, false);
  }

  static boolean isDefaultAllSettings(@NotNull Project project) {
    List<VirtualFile> composerFiles = ComposerConfigManager.getInstance(project).getAllConfigs();
    // allMatch is true on an empty stream, so a project with no sync clients, or with clients that
    // accept no config, counts as default. With two clients where one finds a non-default setting
    // in any accepted config, the result is false.
    return Arrays.stream(ComposerConfigClient.EP_NAME.getExtensions())
      .filter(ComposerSettingSyncConfigClient.class::isInstance)
      .map(ComposerSettingSyncConfigClient.class::cast)
      .allMatch(
        i -> composerFiles.stream().filter(c -> i.isAccept(project, c)).allMatch(c -> i.isDefaultSettings(project, c.getPath())));
  }

  /**
   * The state chosen here sets both the label (enable or disable) and the state applied on click.
   */
  static NotificationAction getSyncStateAction(@NotNull final Project project,
                                               @NotNull final ComposerDataService.SynchronizationState state) {
    return new NotificationAction(PhpBundle.message(state == ComposerDataService.SynchronizationState.SYNCHRONIZE
                                                    ? "actions.detect.common.setting.from.composer.enable"
                                                    : "actions.detect.common.setting.from.composer.disable")) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
        setSyncState(state, project);
        // Expiring after applying the state keeps the notification from being acted on a second
        // time.
        notification.expire();
      }
    };
  }
}
