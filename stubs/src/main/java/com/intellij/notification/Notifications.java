// Stand-in for the platform's Notifications: the topic notifications are published on; the bus hands a notification to
// the subscribers of the project's bus (or the application's) and logs it.
package com.intellij.notification;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface Notifications {
  Topic<Notifications> TOPIC = new Topic<>("Notifications", Notifications.class);

  default void notify(Notification notification) {
  }

  final class Bus {
    private static final Logger LOG = Logger.getInstance(Notifications.class);

    private Bus() {
    }

    public static void notify(Notification notification) {
      notify(notification, null);
    }

    public static void notify(Notification notification, Project project) {
      LOG.info("notification [" + notification.getGroupId() + "] " + notification.getType() + ": " + notification.getTitle() +
               (notification.getContent().isEmpty() ? "" : " " + notification.getContent()));
      // Publishes at once on the caller's thread; the platform moves the delivery to the EDT.
      if (project != null && !project.isDisposed()) {
        project.getMessageBus().syncPublisher(TOPIC).notify(notification);
      }
      else if (ApplicationManager.getApplication() != null) {
        ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).notify(notification);
      }
    }
  }
}
