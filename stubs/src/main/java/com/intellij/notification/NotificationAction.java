// Stand-in for the platform's NotificationAction: an action shown in a notification; it is handed the notification.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.function.BiConsumer;

public abstract class NotificationAction extends AnAction {
  protected NotificationAction(String text) {
    super(text);
  }

  public abstract void actionPerformed(AnActionEvent e, Notification notification);

  /** Performed outside a notification, the action has none. */
  @Override
  public void actionPerformed(AnActionEvent e) {
    // Always null here; the platform reads the notification from the event's data, so
    // createSimpleExpiring expires nothing when run this way.
    actionPerformed(e, null);
  }

  public static NotificationAction create(String text, BiConsumer<? super AnActionEvent, ? super Notification> action) {
    return new NotificationAction(text) {
      @Override
      public void actionPerformed(AnActionEvent e, Notification notification) {
        action.accept(e, notification);
      }
    };
  }

  public static NotificationAction createSimple(String text, Runnable action) {
    return create(text, (e, notification) -> action.run());
  }

  public static NotificationAction createSimpleExpiring(String text, Runnable action) {
    return create(text, (e, notification) -> {
      action.run();
      if (notification != null) notification.expire();
    });
  }
}
