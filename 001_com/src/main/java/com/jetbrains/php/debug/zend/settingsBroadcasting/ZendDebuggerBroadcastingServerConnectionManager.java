/*
 * Keeps one broadcasting server per port for the whole application, keyed by port in myServers.
 * start is synchronized, so two projects asking for the same port at once get one server. A server
 * whose status is STARTED is reused as it is; otherwise a new one replaces the map entry. Each
 * server gets the manager as its parent disposable.
 */
package com.jetbrains.php.debug.zend.settingsBroadcasting;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionsServerSocket;
import com.jetbrains.php.util.connection.ServerConnectionStatus;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The settings broadcasting servers of the application, one per port: the first project to ask for a port
 * decides what is broadcast on it while it runs.
 */
@Service(Service.Level.APP)
public final class ZendDebuggerBroadcastingServerConnectionManager implements Disposable {
  private final Map<Integer, ZendDebuggerBroadcastingServer> myServers = new HashMap<>();

  public static ZendDebuggerBroadcastingServerConnectionManager getInstance() {
    return ApplicationManager.getApplication().getService(ZendDebuggerBroadcastingServerConnectionManager.class);
  }

  @NotNull
  public synchronized ZendDebuggerBroadcastingServer start(@NotNull Project project, int port, int debugPort) throws ExecutionException {
    ZendDebuggerBroadcastingServer server = myServers.get(port);
    // A reused server keeps the project and debug port it was created with, and later calls'
    // arguments are ignored for it.
    if (server != null && server.getStatus() == ServerConnectionStatus.STARTED) {
      return server;
    }
    server = new ZendDebuggerBroadcastingServer(new PhpIncomingDebugConnectionsServerSocket(), this, project, debugPort);
    // If startListening throws, the put below is skipped and the old entry, stopped or absent,
    // stays in the map.
    server.startListening(port, null);
    myServers.put(port, server);
    return server;
  }

  @Override
  public void dispose() {
  }
}
