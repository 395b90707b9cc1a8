package com.jetbrains.php.debug.common;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.servers.PhpServersConfigurable;

import java.awt.event.MouseEvent;

import org.jetbrains.annotations.NotNull;

/**
 * The link after a "no server" message in the debugger's tree: opens the project's PHP servers, then reloads the node.
 */
public class PhpEditServersHyperlink extends XDebuggerTreeNodeHyperlink {
  private final Project myProject;
  private final Runnable myReloader;

  public PhpEditServersHyperlink(@NotNull Project project, @NotNull Runnable reloader) {
    super(PhpBundle.message("debug.edit.servers"));
    myProject = project;
    myReloader = reloader;
  }

  @Override
  public void onClick(MouseEvent event) {
    // No server is named, so the settings open on the server list as a whole; the node is reloaded
    // afterwards to show any server added there.
    PhpServersConfigurable.openSettings(myProject, null);
    myReloader.run();
  }
}
