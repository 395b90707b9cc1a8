/*
 * Builds and shows information notifications in one notification group, optionally with actions
 * attached. Both action factories return null outside PhpStorm, and showNotification skips null
 * actions, so callers can pass the factory results straight in. The view action opens the settings
 * dialog on the page named by the "directories" bundle message; the revert action clears the
 * source folders of every content entry in every module of the event's project.
 */
package com.jetbrains.php.roots;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPsrNamespaceNotifier {
  private static final NotificationGroup NOTIFICATION_GROUP = NotificationGroupManager.getInstance()
    .getNotificationGroup("PHP PSR-0 Namespace Root Detection");

  @Nullable
  public static NotificationAction createViewAction(@Nullable final Project project,
                                                    final @NlsContexts.NotificationContent @NotNull String text) {
    // Null outside PhpStorm; showNotification drops null actions, so no button appears there.
    if (!PlatformUtils.isPhpStorm()) {
      return null;
    }
    return new NotificationAction(text) {

      @Override
      public void actionPerformed(final @NotNull AnActionEvent e, final @NotNull Notification notification) {
        // Uses the project captured when the action was created, which may be null.
        ShowSettingsUtil.getInstance().showSettingsDialog(project, PhpBundle.message("directories"));
        notification.expire();
      }
    };
  }

  /**
   * Unlike the view action, the project comes from the event; without one the action returns early
   * and the notification is left open.
   */
  public static NotificationAction createRevertAction(final @NlsContexts.NotificationContent @NotNull String text) {
    if (!PlatformUtils.isPhpStorm()) {
      return null;
    }
    return new NotificationAction(text) {
      @Override
      public void actionPerformed(@NotNull final AnActionEvent e, final @NotNull Notification notification) {
        Project project = e.getProject();
        if (project == null) return;

        for (Module module : ModuleManager.getInstance(project).getModules()) {
          // Each module gets its own modifiable model, and clearing has no effect until commit,
          // which must run inside a write action; all source folders are removed, test ones
          // included, not only detected ones.
          final ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
          for (ContentEntry entry : model.getContentEntries()) {
            entry.clearSourceFolders();
          }
          WriteAction.run(() -> model.commit());
        }
        notification.expire();
      }
    };
  }

  public static void showNotification(@Nullable final Project project,
                                      @NlsContexts.NotificationTitle @NotNull String title,
                                      @NlsContexts.NotificationContent @NotNull String message,
                                      final NotificationAction... action) {
    final Notification notification = NOTIFICATION_GROUP.createNotification(title, message, NotificationType.INFORMATION);
    // The varargs array is null only when a caller passes null explicitly; a call with no actions
    // gives an empty array.
    if (action != null) {
      for (NotificationAction notificationAction : action) {
        if (notificationAction != null) {
          notification.addAction(notificationAction);
        }
      }
    }
    Notifications.Bus.notify(notification, project);
  }

}
