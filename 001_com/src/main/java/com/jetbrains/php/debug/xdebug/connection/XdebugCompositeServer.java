/*
 * Spreads one debug-session registry over several incoming Xdebug connection servers, so that a
 * handler registered once is known to all of them. Registering, looking up and removing each loop
 * over the sub-servers in list order, and a session counts as registered if any sub-server holds
 * it. New ids come from the first sub-server and are retried until no sub-server knows them, so at
 * least one server is required.
 */
package com.jetbrains.php.debug.xdebug.connection;

import com.intellij.execution.ExecutionException;
import com.jetbrains.php.debug.connection.PhpDebugSessionId;
import com.jetbrains.php.util.connection.ConnectionHandler;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class XdebugCompositeServer implements PhpIncomingDebugConnectionServer<XdebugConnection> {

  private final List<PhpIncomingDebugConnectionServer<XdebugConnection>> myServers;

  public XdebugCompositeServer(@NotNull List<PhpIncomingDebugConnectionServer<XdebugConnection>> servers) {
    // A non-empty list is needed because generateNewSessionId reads index 0; the assert only fires
    // when assertions are enabled.
    assert !servers.isEmpty();
    // The copy keeps later changes to the caller's list from altering the set of servers.
    myServers = new ArrayList<PhpIncomingDebugConnectionServer<XdebugConnection>>(servers);
  }

  @Override
  public PhpDebugSessionId registerSessionHandler(boolean permanent, @NotNull ConnectionHandler<XdebugConnection> handler)
    throws ExecutionException {
    String sessionId = generateNewSessionId();
    for (PhpIncomingDebugConnectionServer<XdebugConnection> server : myServers) {
      // If a sub-server throws, the servers before it keep the handler and the ones after it never
      // get it.
      server.registerSessionHandler(sessionId, permanent, handler);
    }
    return new PhpDebugSessionId(sessionId);
  }

  @Override
  public void registerSessionHandler(@NotNull String sessionId, boolean permanent, @NotNull ConnectionHandler<XdebugConnection> handler)
      throws ExecutionException {
    for (PhpIncomingDebugConnectionServer<XdebugConnection> server : myServers) {
      server.registerSessionHandler(sessionId, permanent, handler);
    }
  }

  @NotNull
  @Override
  public String generateNewSessionId() {
    String sessionId;
    // ids come from the first sub-server and are checked against all sub-servers
    final PhpIncomingDebugConnectionServer<XdebugConnection> server = myServers.get(0);
    do {
      sessionId = server.generateNewSessionId();
    } while (isRegistered(String.valueOf(sessionId)));
    return String.valueOf(sessionId);
  }

  @Override
  public boolean isRegistered(@NotNull String sessionId) {
    for (PhpIncomingDebugConnectionServer<XdebugConnection> server : myServers) {
      if (server.isRegistered(sessionId)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void unregisterSessionHandler(@NotNull String sessionId) {
    for (PhpIncomingDebugConnectionServer<XdebugConnection> server : myServers) {
      // Every sub-server is asked to remove the id, including ones that never held it.
      server.unregisterSessionHandler(sessionId);
    }
  }
}
