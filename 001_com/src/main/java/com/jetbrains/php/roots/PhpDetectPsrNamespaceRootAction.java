/*
 * Runs PSR namespace root detection for the current project and reports the outcome in a
 * notification. The detector's boolean result chooses both the message and the label of the
 * notification's action. Outside PhpStorm an extra sentence is appended to the message. The
 * notifier first builds the action and then shows the notification with it.
 */
package com.jetbrains.php.roots;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NotNull;

public class PhpDetectPsrNamespaceRootAction extends AnAction {

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    // Without a project there is nothing to detect, so the action does nothing.
    if (project == null) return;
    boolean detected = PhpPsrNamespaceRootDetector.detectNamespaceRoots(project);

    String message =
      detected ? PhpBundle.message("actions.detect.namespace.roots.finished") : PhpBundle.message("actions.detect.namespace.roots.no.new.roots.detected");
    if (!PlatformUtils.isPhpStorm()) {
      message += " " + PhpBundle.message("actions.detect.namespace.roots.idea.view.configuration");
    }

    String title = PhpBundle.message("actions.detect.namespace.roots.notification.title");
    String actionText = detected
           ? PhpBundle.message("actions.detect.namespace.roots.view.configuration")
           : PhpBundle.message("actions.detect.namespace.roots.manual.configuration");
    NotificationAction action = PhpPsrNamespaceNotifier.createViewAction(project, actionText);
    PhpPsrNamespaceNotifier.showNotification(project, title, message, action);
  }

  @Override
  public boolean isDumbAware() {
    // Because it is not dumb-aware, the platform keeps this action unavailable while indexing is
    // in progress.
    return false;
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // The action's update checks run on a background thread.
    return ActionUpdateThread.BGT;
  }
}
