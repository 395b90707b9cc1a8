package com.jetbrains.php.debug.common;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.servers.PhpServersConfigurable;

import java.awt.event.MouseEvent;

import org.jetbrains.annotations.NotNull;

/**
 * The link after a "no mapping for this remote file" message in the debugger's tree: opens the server's settings (where its path
 * mappings are), then reloads the node.
 */
public class PhpEditMappingsHyperlink extends XDebuggerTreeNodeHyperlink {
  private final Project myProject;
  private final String myServerName;
  private final String myRemoteFilePath;
  private final Runnable myReloader;

  public PhpEditMappingsHyperlink(@NotNull Project project, @NotNull String serverName, @NotNull String remoteFilePath,
                                  @NotNull Runnable reloader) {
    super(PhpBundle.message("debug.edit.path.mappings"));
    myProject = project;
    myServerName = serverName;
    myRemoteFilePath = remoteFilePath;
    myReloader = reloader;
  }

  /**
   * The remote file the missing mapping is about, as the engine reported it.
   */
  public @NotNull String getRemoteFilePath() {
    return myRemoteFilePath;
  }

  @Override
  public void onClick(MouseEvent event) {
    // The settings open on this server by name, where its path mappings are; the node is reloaded
    // afterwards so it reflects the mappings as they now stand.
    PhpServersConfigurable.openSettings(myProject, myServerName);
    myReloader.run();
  }
}
