/*
 * An application service that keeps a map from port to ZendDebuggerServer and starts servers on
 * demand. start is synchronized, so calls run one at a time against the map and a running server
 * on a port is handed back instead of opening a new one.
 */
package com.jetbrains.php.debug.zend.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionsServerSocket;
import com.jetbrains.php.util.connection.ServerConnectionStatus;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The Zend Debugger servers of the application, one per port: a port already listened on is shared by every
 * session and project that asks for it.
 */
@Service(Service.Level.APP)
public final class ZendDebuggerServerConnectionManager implements Disposable {
  private final Map<Integer, ZendDebuggerServer> myServers = new HashMap<>();

  public static ZendDebuggerServerConnectionManager getInstance() {
    return ApplicationManager.getApplication().getService(ZendDebuggerServerConnectionManager.class);
  }

  @NotNull
  public synchronized ZendDebuggerServer start(int port) throws ExecutionException {
    ZendDebuggerServer server = myServers.get(port);
    // A server on the port that is not in STARTED state is replaced by a new one, whose entry
    // overwrites the old one in the map.
    if (server != null && server.getStatus() == ServerConnectionStatus.STARTED) {
      return server;
    }
    // This service is passed as each new server's parent disposable.
    server = new ZendDebuggerServer(new PhpIncomingDebugConnectionsServerSocket(), this);
    // If startListening throws, the ExecutionException propagates and the map keeps its previous
    // entry for the port.
    server.startListening(port, null);
    myServers.put(port, server);
    return server;
  }

  @Override
  public void dispose() {
  }
}
