/*
 * Extends the debugger error notification with clickable fix actions instead of callbacks run on
 * display. Each constructor passes only the message to the parent, so the inherited callback list
 * stays empty. show is overridden to attach the stored actions to the notification before posting
 * it.
 */
package com.jetbrains.php.debug;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpDebuggerFixableError extends PhpDebuggerError {
  private final List<AnAction> myFix;

  public PhpDebuggerFixableError(@NlsContexts.NotificationContent @NotNull String message, @NotNull @Nls String actionText,
                                 @NotNull Runnable fix)
  {
    super(message);
    // Wraps the runnable in a single action labeled with actionText, so the fix runs only when the
    // user clicks it and not when the notification appears.
    myFix = Collections.singletonList(new AnAction(actionText) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        fix.run();
      }
    });
  }

  public PhpDebuggerFixableError(@NlsContexts.NotificationContent @NotNull String message, @NotNull AnAction... fix) {
    super(message);
    // List.of rejects null elements, so every action passed here must be non-null.
    myFix = List.of(fix);
  }

  public static @NotNull PhpDebuggerFixableError create(@NlsContexts.NotificationContent @NotNull String message,
                                                 @NotNull @Nls String actionText, @NotNull Runnable fix)
  {
    return new PhpDebuggerFixableError(message, actionText, fix);
  }

  public static @NotNull PhpDebuggerFixableError create(@NlsContexts.NotificationContent @NotNull String message,
                                                 @NotNull AnAction... fix)
  {
    return new PhpDebuggerFixableError(message, fix);
  }

  @Override
  public void show(@NotNull Project project) {
    final Notification notification = PhpDebugUtil.getNotificationGroup()
      .createNotification(createTitle(), myMessage, NotificationType.ERROR);
    // Unlike the parent's show, no callbacks run here; the actions are only attached, in the order
    // given.
    for (AnAction a : myFix) {
      notification.addAction(a);
    }

    notification.notify(project);
  }
}
