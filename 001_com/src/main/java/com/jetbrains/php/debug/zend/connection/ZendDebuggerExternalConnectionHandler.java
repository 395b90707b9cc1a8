/*
 * Handles Zend Debugger connections that arrive from outside the IDE. It decides whether a request
 * may be accepted, turns the remote file URL into a path, and hands each accepted connection to
 * the project's external connections manager. When the connection's configuration asks for
 * profiling, a listener waits for the connection to reach DISCONNECTED. It then builds a profiler
 * model from the collected data on a pooled thread and opens it as a snapshot.
 */
package com.jetbrains.php.debug.zend.connection;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.PathUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.connection.ConnectionListener;
import com.jetbrains.php.debug.connection.ConnectionStatus;
import com.jetbrains.php.debug.connection.PhpDebugExternalConnectionHandler;
import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.model.ProfilerModel;
import com.jetbrains.php.profiler.zend.ZendDebuggerProfilerModelBuilder;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZendDebuggerExternalConnectionHandler extends PhpDebugExternalConnectionHandler<ZendDebuggerConnection> {
  private static final String ZRAY_GUI_INDEX = "gui/public/index.php";
  private static final String ZEND_SERVER_Z_RAY = "/ZendServer/Z-Ray";

  public ZendDebuggerExternalConnectionHandler(@NotNull ZendDebuggerConnection connection, @NotNull ZendDebuggerServer debugServer) {
    super(connection, "php.debugger.ZendDebugger", debugServer);
  }

  @Override
  protected boolean canAcceptConnection(@NotNull Project project, @NotNull String requestUri, @NotNull String remoteFilePath) {
    PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
    boolean ignoreZRaySystemRequests = state.isZendDebuggerIgnoreZRaySystemRequests();
    // A request is refused only when the project setting to ignore Z-Ray system requests is on and
    // the request is one. For example, URI "/ZendServer/Z-Ray/x" with file
    // "/srv/gui/public/index.php" is refused, but the same URI with any other file is accepted.
    return !ignoreZRaySystemRequests || !isZRaySystemRequest(requestUri, remoteFilePath);
  }

  private static boolean isZRaySystemRequest(@NotNull String requestUri, @NotNull String remoteFilePath) {
    // The file path is made system-independent first, so a path with backslash separators still
    // matches the forward-slash suffix. The URI check is a plain prefix test with no such
    // conversion.
    return requestUri.startsWith(ZEND_SERVER_Z_RAY) && FileUtil.toSystemIndependentName(remoteFilePath).endsWith(ZRAY_GUI_INDEX);
  }

  @Override
  @NotNull
  protected String extractPath(@NotNull String remoteFilePath) {
    return PhpPathMapper.urlToPath(remoteFilePath);
  }

  @Override
  protected void handleConnection(@NotNull ZendDebuggerConnection connection, @NotNull Project project, @Nullable String serverName) {
    // The profiler listener is attached only when profiling was requested. Plain debug connections
    // are scheduled with no listener.
    if (connection.getConfiguration().isStartProfiler()) {
      connection.addListener(new ConnectionListener<ZendDebuggerConnection>() {
        @Override
        public void statusChanged(@NotNull ZendDebuggerConnection connection, @NotNull ConnectionStatus status) {
          if (status == ConnectionStatus.DISCONNECTED) {
            // The listener removes itself on the first DISCONNECTED status, so at most one
            // snapshot is built per connection.
            connection.removeListener(this);
            // Model building and snapshot opening run on a pooled thread, not on the thread that
            // delivered the status change.
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
              ZendDebuggerConnection.ProfilerData profilerData = connection.getProfilerData();
              // A connection that collected no profiler data opens nothing.
              if (profilerData != null) {
                ZendDebuggerProfilerModelBuilder modelBuilder = new ZendDebuggerProfilerModelBuilder(profilerData);
                ProfilerModel profilerModel = modelBuilder.build();

                // The snapshot is named after the script's file name only, so "/var/www/index.php"
                // gives "index.php".
                String fileName = PathUtil.getFileName(profilerData.getProfilerInfoResponse().getScriptFilePath());
                ProfilerUtil.openProfilerSnapshot(project, fileName, profilerModel);
              }
            });
          }
        }
      });
    }

    ZendDebuggerExternalConnectionsProjectManager.getInstance(project).scheduleConnection(connection, serverName);
  }
}
