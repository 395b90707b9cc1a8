package com.jetbrains.php.debug.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks what to do with a debug connection from a web server (its name, port and request) that no
 * project knows yet: the subclass lets the user choose the project (and mappings) it goes to.
 */
public abstract class PhpIncomingRemoteConnectionDialog extends DialogWrapper {
  protected final String myRemoteFilePath;
  protected final String myServerName;
  protected final int myServerPort;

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

  @Nullable
  public abstract Project getSelectedProject();

  /** Whether the user's choice is complete (the OK button is enabled). */
  protected abstract boolean isSelected();
}
