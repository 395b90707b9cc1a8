/*
 * Represents a debug target reached through a server that is configured by name in the project
 * settings. The server is looked up again on each use, and the path mapper is built from it. When
 * a remote path cannot be resolved, the strategy writes an error or warning onto the debugger tree
 * node, with a hyperlink built around the caller's reloader. If a breakpoint's local file has no
 * remote counterpart, it adds an action for editing path mappings. It also forwards
 * shared-configuration change events to the debug process.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ui.UIUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.PhpProjectSharedConfiguration;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.ui.PhpMappingAdvancedResolveDialog;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoteServerDebugStrategy extends PhpDebugStrategy {
  private final Project myProject;
  /**
   * Only the name is kept, so a server renamed or removed in the settings makes getServer return
   * null rather than a stale object.
   */
  private final String myServerName;

  public PhpRemoteServerDebugStrategy(@NotNull Project project, @NotNull String serverName) {
    myProject = project;
    myServerName = serverName;
  }

  @Override
  public PhpPathMapper getPathMapper() {
    // Yields null when the project is disposed or no server with this name exists.
    PhpServer server = getServer();
    if (server != null) {
      return PhpPathMapper.create(server);
    }
    return null;
  }

  @Nullable
  public final PhpServer getServer() {
    // A disposed project must not be queried for its configuration, so this returns null instead.
    if (myProject.isDisposed()) {
      return null;
    }
    return PhpProjectConfigurationFacade.getInstance(myProject).findServer(myServerName);
  }

  @Override
  public void onCannotFindPathMapper(@NotNull XCompositeNode node, @NotNull Runnable reloader) {
    // This is reported as an error because no path mapper can exist without the server; the link
    // receives the reloader so the node can be rebuilt after the settings change.
    node.setErrorMessage(PhpBundle.message("debug.process.cannot.find.server.name", myServerName) + "\n",
                         new PhpEditServersHyperlink(myProject, reloader));
  }

  @Override
  public void onCannotFindLocalPath(@NotNull XCompositeNode node, @NotNull String remoteFilePath, Runnable reloader) {
    // Here the server exists but has no mapping for this remote path, so the link is bound to both
    // the server name and the path.
    node.setErrorMessage(PhpBundle.message("debug.process.cannot.find.path.mapping", remoteFilePath) + "\n",
                         new PhpEditMappingsHyperlink(myProject, myServerName, remoteFilePath, reloader));
  }

  @Override
  public void onCannotFindLocalFile(@NotNull XCompositeNode node,
                                    @NotNull String remoteFilePath,
                                    @NotNull String localPath,
                                    Runnable reloader) {
    node.setErrorMessage(PhpBundle.message("debug.process.cannot.find.local.file", remoteFilePath, localPath) + "\n",
                         new PhpEditMappingsHyperlink(myProject, myServerName, remoteFilePath, reloader));
  }

  @Override
  public void onScriptOutsideProject(@NotNull XCompositeNode node,
                                     @NotNull String remoteFilePath,
                                     @NotNull VirtualFile localFile,
                                     @NotNull Runnable reloader) {
    // Unlike the other failures, a script outside the project is shown as a plain warning with
    // regular text, not as an error message.
    node.setMessage(PhpBundle.message("debug.process.script.outside.project", remoteFilePath), UIUtil.getBalloonWarningIcon(),
                    SimpleTextAttributes.REGULAR_ATTRIBUTES, new PhpEditMappingsHyperlink(myProject, myServerName, remoteFilePath,
                                                                                          reloader));
  }

  @Override
  public List<? extends AnAction> getAdditionalBreakpointPopupMenuActions(@NotNull XLineBreakpoint<XBreakpointProperties> breakpoint) {
    final XSourcePosition sourcePosition = breakpoint.getSourcePosition();
    if (sourcePosition != null) {
      final PhpPathMapper pathMapper = getPathMapper();
      if (pathMapper != null) {
        // The action is offered only when a mapper exists and gives no remote path for the
        // breakpoint's file; in every other case the base class decides.
        if (pathMapper.getRemoteFilePath(sourcePosition.getFile()) == null) {
          return Collections.singletonList(new MyEditPathMappingsAction(sourcePosition.getFile()));
        }
      }
    }
    return super.getAdditionalBreakpointPopupMenuActions(breakpoint);
  }

  @Override
  public void registerPathMappingsChangedCallback(@NotNull final PhpDebugProcess.PathMappingsChangedCallback callback) {
    // The connection is tied to this strategy, so the subscription ends when the strategy is
    // disposed. Every shared-configuration state change is reported as a path-mapping change, not
    // only edits to mappings.
    myProject.getMessageBus()
      .connect(this)
      .subscribe(PhpProjectSharedConfiguration.StateChangedListener.TOPIC, new PhpProjectSharedConfiguration.StateChangedListener() {
        @Override
        public void stateChanged() {
          callback.pathMappingsChanged();
        }
      });
  }

  private final class MyEditPathMappingsAction extends DumbAwareAction {
    @NotNull private final VirtualFile myLocalFile;

    private MyEditPathMappingsAction(@NotNull VirtualFile localFile) {
      super(PhpBundle.message("debug.edit.path.mappings"));
      myLocalFile = localFile;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      // The server is resolved again when the action is clicked; if it no longer exists, nothing
      // is shown.
      final PhpServer server = PhpRemoteServerDebugStrategy.this.getServer();
      if (server != null) {
        PhpUiUtil.show(new PhpMappingAdvancedResolveDialog(myProject, myLocalFile.getPath(), "", server, false));
      }
    }
  }
}
