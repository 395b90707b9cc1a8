/*
 * Holds a localized error message plus optional side-effect callbacks, and shows them as an error
 * notification from the debugger notification group under a fixed connection-failure title.
 */
package com.jetbrains.php.debug;

import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpDebuggerError {
  protected final @NlsContexts.NotificationContent String myMessage;
  private final @NotNull List<Runnable> myRunnables;

  protected PhpDebuggerError(@NlsContexts.NotificationContent @NotNull String message, Runnable... runnables) {
    myMessage = message;
    // A null varargs array becomes an empty list and null entries are dropped, so show can run
    // each callback without checks.
    myRunnables = runnables == null ? List.of() : ContainerUtil.filter(runnables, runnable -> runnable != null);
  }

  public static PhpDebuggerError create(@NlsContexts.NotificationContent @NotNull String message, Runnable... runnables) {
    return new PhpDebuggerError(message, runnables);
  }

  protected @NotNull @Nls String createTitle() {
    return PhpBundle.message("validation.connection.was.not.established");
  }

  public void show(@NotNull Project project) {
    // The callbacks run before the notification is posted, in the order they were passed.
    for (Runnable runnable : myRunnables) {
      runnable.run();
    }
    PhpDebugUtil.getNotificationGroup()
      .createNotification(createTitle(), myMessage, NotificationType.ERROR)
      .notify(project);
  }
}
