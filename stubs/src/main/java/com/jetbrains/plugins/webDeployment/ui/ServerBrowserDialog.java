// Stand-in for the Deployment plug-in's ServerBrowserDialog: a plain dialog in which a path on the deployment server is
// chosen; no remote machine is contacted, so the path (starting from the one given) is typed in.
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public class ServerBrowserDialog extends DialogWrapper {
  private final JTextField myPath;

  /**
   * Deployable, foldersOnly and origin are ignored here; the plug-in's dialog browses that
   * server's files.
   */
  public ServerBrowserDialog(@NotNull Project project, @NotNull Deployable deployable, @NotNull String title, boolean foldersOnly,
                             @NotNull FileTransferConfig.Origin origin, @NotNull WebServerConfig.RemotePath initialPath) {
    super(project);
    myPath = new JTextField(initialPath.path, 40);
    setTitle(title);
    init();
  }

  public ServerBrowserDialog(@NotNull Component parent, @NotNull Deployable deployable, @NotNull String title, boolean foldersOnly,
                             @NotNull FileTransferConfig.Origin origin, @NotNull WebServerConfig.RemotePath initialPath) {
    super(parent, true);
    myPath = new JTextField(initialPath.path, 40);
    setTitle(title);
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return myPath;
  }
}
