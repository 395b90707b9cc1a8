/*
 * Opens a remote server browser for a deployable, starting at the given remote path, and returns
 * the dialog once show() has been called so the caller can read what was chosen. The project is
 * taken from the data context of the given component; if none is found, the dialog is built on the
 * component instead.
 */
package com.jetbrains.php.run.deploymentAware;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.ServerBrowserDialog;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRemoteBrowserUtil {
  public static ServerBrowserDialog showBrowseRemoteDialog(final @NlsContexts.DialogTitle @NotNull String title,
                                                           final @NotNull JComponent component,
                                                           final @NotNull String initial,
                                                           final boolean foldersOnly,
                                                           final @NotNull Deployable deployable) {
    // The initial text is wrapped as a remote path, which becomes the dialog's starting location.
    final WebServerConfig.RemotePath path = new WebServerConfig.RemotePath(initial);

    final DataContext context = DataManager.getInstance().getDataContext(component);
    // This may be null, and that is the only thing that decides which of the two constructors
    // below is used.
    final @Nullable Project project = CommonDataKeys.PROJECT.getData(context);
    final ServerBrowserDialog dialog;
    if (project != null) {
      dialog = new ServerBrowserDialog(project, deployable, title, foldersOnly, FileTransferConfig.Origin.Default, path);
    }
    else {
      dialog = new ServerBrowserDialog(component, deployable, title, foldersOnly, FileTransferConfig.Origin.Default, path);
    }
    dialog.show();

    return dialog;
  }
}
