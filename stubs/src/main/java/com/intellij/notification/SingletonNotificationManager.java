// Stand-in for the platform's SingletonNotificationManager: one notification of a group at a time, the previous one expired.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SingletonNotificationManager {
  private final String groupId;
  private final NotificationType type;
  private Notification notification;

  public SingletonNotificationManager(@NotNull String groupId, @NotNull NotificationType type) {
    this.groupId = groupId;
    this.type = type;
  }

  public synchronized void notify(@NotNull String title, @NotNull String content, @Nullable Project project,
                                  @NotNull Consumer<? super Notification> customizer) {
    if (notification != null) notification.expire();
    notification = new Notification(groupId, title, content, type);
    customizer.accept(notification);
    notification.notify(project);
  }
}
