/*
 * Shows IDE notifications when the debugger reports a line breakpoint as resolved. Links and
 * actions inside a notification switch off the matching application-level setting and post a
 * follow-up notification. That follow-up carries a listener whose "open" link shows the PHP debug
 * settings page. All settings read and written here live in the shared application debug
 * configuration state.
 */
package com.jetbrains.php.debug.common;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.help.HelpManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.util.PathUtil;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpApplicationDebugConfiguration;
import com.jetbrains.php.debug.PhpDebugConfigurable;
import com.jetbrains.php.debug.PhpDebugUtil;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

final public class PhpDebugNotificationUtils {

  /**
   * Does nothing unless the notify-about-resolved-breakpoints option is on.
   */
  public static void notifyIfNecessary(@NotNull final Project project, @NotNull XLineBreakpoint originalBreakpoint) {
    boolean showNotification = PhpApplicationDebugConfiguration.getInstance().getState().isXdebugNotifyAboutResolvedBreakpoints();

    if (!showNotification) {
      return;
    }
    // Breakpoint lines are zero-based, so a breakpoint on index 4 of "index.php" is named
    // "index.php:5".
    String breakpointName = PathUtil.getFileName(originalBreakpoint.getFileUrl()) + ":" + (originalBreakpoint.getLine() + 1);
    boolean moveToResolveBreakpoints =
      PhpApplicationDebugConfiguration.getInstance().getState().isXdebugMoveToResolveBreakpoints();

    String message = PhpBundle.message("debug.breakpoint.was.resolved", breakpointName);

    // When moving to resolved positions is enabled, the extra "moved" text is appended to the same
    // message.
    Notification notification = PhpDebugUtil.getNotificationGroup().createNotification(
      moveToResolveBreakpoints ? message + PhpBundle.message("debug.breakpoint.was.moved") : message,
      NotificationType.INFORMATION).setListener((notification1, event) -> {
      // Hyperlink descriptions select the action: "disable" turns off resolving, "more" opens
      // help, and "dontshow" stops these notifications. Any other description is ignored.
      if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        String description = event.getDescription();
        if ("disable".equals(description)) {
          disableBreakpointResolve(project);
        }
        else if ("more".equals(description)) {
          HelpManager.getInstance().invokeHelp("xdebug-breakpoint-resolved");
        }
        else if ("dontshow".equals(description)) {
          disableNotifications(project);
        }
      }
    });

    // The disable-move action is only offered while the move option is on.
    if (moveToResolveBreakpoints) {
      notification.addAction(
        new NotificationAction(PhpBundle.message("notification.content.disable.breakpoint.move.to.resolved.position")) {
          @Override
          public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
            PhpApplicationDebugConfiguration.getInstance().getState().setXdebugMoveToResolveBreakpoints(false);
            notifyBreakpointSettingChanged(project, PhpBundle.message("debug.breakpoint.move.disabled"));
          }
        });
    }

    notification.notify(project);
  }

  /**
   * Clears the resolve-breakpoints option, then confirms the change with a notification that links
   * to settings.
   */
  private static void disableBreakpointResolve(@NotNull Project project) {
    PhpApplicationDebugConfiguration.getInstance().getState().setXdebugResolveBreakpoints(false);
    notifyBreakpointSettingChanged(project, PhpBundle.message("debug.breakpoint.resolved.disabled"));
  }

  /**
   * Every settings change made from a notification ends here, so each confirmation carries the
   * same settings-page link.
   */
  private static void notifyBreakpointSettingChanged(@NotNull Project project, @Nls final String message) {
    Notification newNotification =
      PhpDebugUtil.getNotificationGroup().createNotification(message, NotificationType.INFORMATION);
    newNotification.setListener(newPhpDebugSettingListener(project));
    newNotification.notify(project);
  }

  private static void disableNotifications(@NotNull Project project) {
    PhpApplicationDebugConfiguration.getInstance().getState().setXdebugNotifyAboutResolvedBreakpoints(false);
    notifyBreakpointSettingChanged(project, PhpBundle.message("debug.breakpoint.resolved.notify.disabled"));
  }

  @NotNull
  public static NotificationListener newPhpDebugSettingListener(@NotNull Project project) {
    return new NotificationListener() {
      @Override
      public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          if ("open".equals(event.getDescription())) {
            ShowSettingsUtil.getInstance().showSettingsDialog(project, PhpDebugConfigurable.class);
          }
        }
      }
    };
  }
}
