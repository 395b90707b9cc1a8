package com.jetbrains.php.debug.xdebug.connection;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.connection.PhpDebugExternalConnectionHandler;
import com.jetbrains.php.debug.xdebug.debugger.XdebugDriver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An Xdebug connection no session of the IDE started (the script was started with a debug cookie or
 * the engine connects on every request): once bound to a project, it waits there for a debug session.
 */
public class XdebugExternalConnectionHandler extends PhpDebugExternalConnectionHandler<XdebugConnection> {
  public XdebugExternalConnectionHandler(@NotNull XdebugConnection connection, @NotNull XdebugServer debugServer) {
    super(connection, PhpDebugUtil.XDEBUG_ID, debugServer);
  }

  @Override
  protected boolean canAcceptConnection(@NotNull Project project, @NotNull String requestUri, @NotNull String remoteFilePath) {
    // Every project accepts an Xdebug connection; the request URI and remote path are not checked.
    return true;
  }

  @Override
  protected @NotNull String extractPath(@NotNull String fileUrl) {
    // Xdebug reports file URLs, which are turned into paths here.
    return XdebugDriver.urlToPath(fileUrl);
  }

  @Override
  protected void handleConnection(@NotNull XdebugConnection connection, @NotNull Project project, @Nullable String serverName) {
    // Queued in the project's manager with the server name it was matched to, which may be null.
    XdebugExternalConnectionsProjectManager.getInstance(project).scheduleConnection(connection, serverName);
  }
}
