/*
 * Lets the user switch listening for incoming PHP debug connections, and keeps the action's text,
 * icon and enabled state in line with the project's connection accepter. actionPerformed assigns a
 * tooltip that offers the validation dialog, shows it when an input event supplies a Swing
 * component, and then calls doSwitch on the accepter. update hides the action when there is no
 * project and applies an extra hiding rule for the main toolbar. Otherwise it fills the
 * presentation from the accepter's started flag and the project debug configuration, and it runs
 * on a background thread.
 */
package com.jetbrains.php.debug.listener;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.ui.ExperimentalUI;
import com.intellij.ui.GotItTooltip;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.validation.PhpValidateWebServerAction;

import java.awt.Component;
import java.awt.event.InputEvent;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class PhpListenDebugAction extends AnAction implements DumbAware {
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final Project project = e.getProject();
    // Without a project there is no accepter to switch, so the action does nothing.
    if (project == null) {
      return;
    }

    var gotIt = new GotItTooltip(PhpBundle.message("php.debug.validate.got.it"), PhpBundle.message("php.debug.validate.got.it.descr"), null);
    gotIt.assignTo(e.getPresentation(), GotItTooltip.BOTTOM_LEFT);

    InputEvent inputEvent = e.getInputEvent();
    // With no input event the popup is skipped, but the switch below still runs.
    if (inputEvent != null) {
      Component component = inputEvent.getComponent();
      gotIt.withShowCount(1);
      gotIt.withHeader(PhpBundle.message("php.debug.validate.got.it"));
      // The link runs the web server validation action with this same event and then hides the
      // popup.
      gotIt.withLink(PhpBundle.message("show.validation.dialog"), () -> {
        new PhpValidateWebServerAction().actionPerformed(e);
        gotIt.hidePopup();
      });
      gotIt.withIcon(AllIcons.General.BalloonInformation);
      // Only a JComponent can anchor the popup; any other component gets no tooltip shown.
      if (component instanceof JComponent) {
        gotIt.show((JComponent)component, GotItTooltip.BOTTOM_MIDDLE);
      }
    }

    // The switch happens whether or not the tooltip was shown.
    final PhpDebugExternalConnectionsAccepter listener = PhpDebugExternalConnectionsAccepter.getInstance(project);
    listener.doSwitch();
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    final Project project = e.getProject();
    final Presentation presentation = e.getPresentation();

    if (project == null) {
      presentation.setVisible(false);
    }
    else if ("MainToolbar".equals(e.getPlace())) {
      updateToolbar(project, presentation);
    }
    else {
      updatePresentation(project, presentation);
    }
  }

  @SuppressWarnings("DuplicatedCode")
  private static void updateToolbar(@NotNull Project project, @NotNull Presentation presentation) {
    // In the new UI of an internal application that is not PhpStorm, the toolbar copy is hidden
    // and disabled.
    if (ExperimentalUI.isNewUI() && !PlatformUtils.isPhpStorm() && ApplicationManager.getApplication().isInternal()) {
      presentation.setEnabledAndVisible(false);
      return;
    }
    updatePresentation(project, presentation);
  }

  private static void updatePresentation(@NotNull Project project, @NotNull Presentation presentation) {
    final PhpDebugExternalConnectionsAccepter listener = PhpDebugExternalConnectionsAccepter.getInstance(project);

    presentation.setVisible(true);

    // While started, the action offers to stop and stays enabled whatever the configuration says.
    if (listener.isStarted()) {
      presentation.setText(PhpBundle.messagePointer("debug.stop.listen.debug.connections"));
      presentation.setIcon(PhpIcons.LISTEN_DEBUG_ON);
      presentation.setEnabled(true);
    }
    else {
      final PhpProjectDebugConfiguration config = PhpProjectDebugConfiguration.getInstance(project);
      final PhpProjectDebugConfiguration.State state = config.getState();

      // Starting is enabled only if Zend Debugger or Xdebug may accept external connections; if
      // both flags are false the action shows but is greyed out.
      if (state.isZendDebuggerCanAcceptExternalConnections() || state.isXDebugCanAcceptExternalConnections()) {
        presentation.setEnabled(true);
      }
      else {
        presentation.setEnabled(false);
      }
      presentation.setText(PhpBundle.messagePointer("debug.start.listen.debug.connections"));
      presentation.setIcon(PhpIcons.LISTEN_DEBUG_OFF);
    }
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // BGT lets update, which reads project services, run off the event dispatch thread.
    return ActionUpdateThread.BGT;
  }
}
