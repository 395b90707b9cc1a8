/*
 * An application service that keeps one Xdebug Cloud server per user id, host and port, and reuses
 * one that is already started. start is synchronized, so concurrent callers with the same key
 * cannot both open a connection. Each new server is registered with this manager as its parent
 * disposable.
 */
package com.jetbrains.php.debug.xdebug.cloud.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.jetbrains.php.util.connection.PhpConnectionInitCallback;
import com.jetbrains.php.util.connection.ServerConnectionStatus;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The application's connections to Xdebug Cloud, one per user id, host and port.
 */
@Service(Service.Level.APP)
public final class XdebugCloudConnectionManager implements Disposable {
  private final Map<String, XdebugCloudServer> myServers = new HashMap<>();

  public static XdebugCloudConnectionManager getInstance() {
    return ApplicationManager.getApplication().getService(XdebugCloudConnectionManager.class);
  }

  @NotNull
  public synchronized XdebugCloudServer start(@NotNull String cloudId, @NotNull String host, int port,
                                              @NotNull PhpConnectionInitCallback callback) throws ExecutionException {
    String key = cloudId + "@" + host + ":" + port;
    XdebugCloudServer server = myServers.get(key);
    // A started server is returned as it is, and the callback is still told that initialization is
    // done, with null. A missing or stopped server is replaced below, and its map entry is
    // overwritten.
    if (server != null && server.getStatus() == ServerConnectionStatus.STARTED) {
      callback.onInit(null);
      return server;
    }
    server = new XdebugCloudServer(cloudId, host, this);
    // If startListening throws, the put below is skipped, so the map keeps whatever entry it had
    // for this key.
    server.startListening(port, callback);
    myServers.put(key, server);
    return server;
  }

  @Override
  public void dispose() {
  }
}
