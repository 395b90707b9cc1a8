// Stand-in for the platform's NotificationGroup: a group of notifications under one id; it makes the notifications.
package com.intellij.notification;

import com.intellij.openapi.ui.MessageType;

public final class NotificationGroup {
  private final String myDisplayId;
  private final String myTitle;

  NotificationGroup(String displayId, String title) {
    myDisplayId = displayId;
    myTitle = title;
  }

  public static NotificationGroup balloonGroup(String displayId, String title) {
    return new NotificationGroup(displayId, title);
  }

  /** The id of a group with a title (the platform registered it on first use): the id itself. */
  public static String createIdWithTitle(String displayId, String title) {
    return displayId;
  }

  public String getDisplayId() {
    return myDisplayId;
  }

  public String getTitle() {
    return myTitle;
  }

  public Notification createNotification(String content, NotificationType type) {
    return new Notification(myDisplayId, "", content, type);
  }

  public Notification createNotification(String title, String content, NotificationType type) {
    return new Notification(myDisplayId, title, content, type);
  }

  public Notification createNotification(String content, MessageType type) {
    return createNotification(content, type.toNotificationType());
  }
}
