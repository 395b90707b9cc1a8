package com.jetbrains.php.util.connection;

import com.intellij.execution.ExecutionException;
import com.jetbrains.php.debug.connection.PhpDebugSessionId;

import org.jetbrains.annotations.NotNull;

/**
 * A server that accepts debug connections from PHP and hands each one to the handler registered
 * under the connection's session id (for Xdebug, its IDE key).
 */
public interface PhpIncomingDebugConnectionServer<C> {
  /**
   * Registers the handler under a new session id; a permanent handler serves every connection of
   * the session, another one only the first.
   */
  PhpDebugSessionId registerSessionHandler(boolean permanent, @NotNull ConnectionHandler<C> handler) throws ExecutionException;

  /**
   * Registers under an id the caller gives, e.g. one from generateNewSessionId; a permanent
   * handler keeps serving every connection of that session.
   */
  void registerSessionHandler(@NotNull String sessionId, boolean permanent, @NotNull ConnectionHandler<C> handler)
    throws ExecutionException;

  @NotNull
  String generateNewSessionId();

  /**
   * Whether a handler is still registered under the id; unregisterSessionHandler removes it.
   */
  boolean isRegistered(@NotNull String sessionId);

  void unregisterSessionHandler(@NotNull String sessionId);
}
