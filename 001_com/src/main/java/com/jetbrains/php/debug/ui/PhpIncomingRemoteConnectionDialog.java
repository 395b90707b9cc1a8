package com.jetbrains.php.debug.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks what to do with a debug connection from a web server (its name, port and request) that no
 * project knows yet: the subclass lets the user choose the project (and mappings) it goes to.
 */
public abstract class PhpIncomingRemoteConnectionDialog extends DialogWrapper {
  /**
   * Kept for subclasses that show the connection's details.
   */
  protected final String myRemoteFilePath;
  protected final String myServerName;
  protected final int myServerPort;
  /**
   * Stops listening for debug connections in every open project and lets this connection go.
   */
  protected final Action turnOffAction = new AbstractAction(PhpBundle.message("debug.incoming.connection.turn.off")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Only accepters that are started get switched; projects that are not listening are left
      // alone.
      for (Project project : ProjectManager.getInstance().getOpenProjects()) {
        PhpDebugExternalConnectionsAccepter accepter = PhpDebugExternalConnectionsAccepter.getInstance(project);
        if (accepter.isStarted()) accepter.doSwitch();
      }
      // Closes with the cancel code, so isOK() is false and no project is chosen, just as with
      // Cancel.
      close(CANCEL_EXIT_CODE);
    }
  };

  protected PhpIncomingRemoteConnectionDialog(@NotNull String clientName,
                                              @NotNull String remoteFilePath,
                                              @NotNull String serverName,
                                              int serverPort,
                                              @NotNull String requestUri) {
    super(true);
    myRemoteFilePath = remoteFilePath;
    myServerName = serverName;
    myServerPort = serverPort;
    setTitle(PhpBundle.message("debug.incoming.connection.title", clientName));
  }

  @Override
  protected Action[] createActions() {
    // Puts the turn-off button first, then OK and Cancel; every subclass gets these three buttons.
    return new Action[]{turnOffAction, getOKAction(), getCancelAction()};
  }

  @Nullable
  public abstract Project getSelectedProject();

  /** Whether the user's choice is complete (the OK button is enabled). */
  protected abstract boolean isSelected();

  /** The root of the dialog's form; a subclass laid out by a form gives the form's panel. */
  public javax.swing.JComponent $$$getRootComponent$$$() {
    return getRootPane();
  }
}
