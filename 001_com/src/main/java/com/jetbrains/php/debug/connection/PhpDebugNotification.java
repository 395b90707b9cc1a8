/*
 * Shows a warning balloon after an external debug session for a server ends without ever pausing.
 * Its links are handled by a nested listener. "ignore" turns this warning off and expires the
 * balloon. "break" enables breaking at the first line and confirms it in a second balloon.
 * "servers" opens the settings for that server.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.servers.PhpServersConfigurable;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;

public final class PhpDebugNotification {

  private static class PhpDebugNotificationListener implements NotificationListener {
    private final Project myProject;
    private final String myServerName;

    PhpDebugNotificationListener(@NotNull final Project project, @NotNull final String serverName) {
      myProject = project;
      myServerName = serverName;
    }

    @Override
    public void hyperlinkUpdate(@NotNull final Notification n, @NotNull final HyperlinkEvent event) {
      // The settings state is fetched for every hyperlink event, before the event type is checked.
      final PhpProjectDebugConfiguration.State projectDebugConfig = PhpProjectDebugConfiguration.getInstance(myProject).getState();

      // Only clicks act, so hover enter and exit events are ignored.
      if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        final String description = event.getDescription();

        if ("ignore".equals(description)) {
          projectDebugConfig.setNotifyIfSessionWasFinishedWithoutBeingPaused(false);
          n.expire();
        } else if ("break".equals(description)) {
          // Unlike "ignore", this leaves the original balloon open.
          projectDebugConfig.setBreakAtFirstLine(true);
          final String title = PhpBundle.message("debug.php.external.connection.finished.break.at.first.line.title");
          final String message = PhpBundle.message("debug.php.external.connection.finished.break.at.first.line");
          PhpDebugUtil.showWarningBalloon(myProject, title, message, null);
        } else if ("servers".equals(description)) {
          PhpServersConfigurable.openSettings(myProject, myServerName);
        }
      }
    }
  }

  public static void showNotification(@NotNull final Project project, @NotNull final String serverName) {
    // The server name is filled into the message text.
    final String message = PhpBundle.message("debug.php.external.connection.finished.warning", serverName);
    final String title = PhpBundle.message("debug.php.external.connection.finished.warning.title");
    PhpDebugUtil.showWarningBalloon(project, title, message, new PhpDebugNotificationListener(project, serverName));
  }
}
