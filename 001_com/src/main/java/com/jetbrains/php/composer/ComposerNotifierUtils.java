/*
 * Shows Composer informational balloons through one shared notification group, attaching any
 * number of actions.
 */
package com.jetbrains.php.composer;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class ComposerNotifierUtils {

  private static final NotificationGroup NOTIFICATION_GROUP = NotificationGroup.balloonGroup("Composer", PhpBundle.message("framework.composer.name.composer"));

  /**
   * Creates an INFORMATION notification in the Composer group, adds each action in the given
   * order, and shows it in the project.
   */
  static void showNotification(Project project,
                               @Nls @NotNull String title,
                               @Nls @NotNull String message,
                               @NotNull NotificationAction @NotNull ... actions) {
    Notification notification = new Notification(NOTIFICATION_GROUP.getDisplayId(), title, message, NotificationType.INFORMATION);
    for (NotificationAction action : actions) {
      notification.addAction(action);
    }
    notification.notify(project);
  }
}
