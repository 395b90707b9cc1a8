package com.jetbrains.php.debug.common;

import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the debug process of a session, by the way the session was started.
 */
public final class PhpDebugProcessFactory {
  private PhpDebugProcessFactory() {
  }

  /**
   * A connection PHP opened on its own (the IDE listens for them), through the server of the given name.
   */
  @NotNull
  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forExternalConnection(@NotNull XDebugSession session,
                                                                                          @NotNull String serverName,
                                                                                          @NotNull PhpDebugDriver<C> driver) {
    return new PhpDebugProcess<>(session, driver, new PhpRemoteServerDebugStrategy(session.getProject(), serverName), null, false);
  }

  /**
   * A session of a remote-debug or web application run configuration: it takes the connections that
   * arrive for its session id, and maps their files through the server of the given name.
   */
  @NotNull
  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forRemoteDebug(@NotNull XDebugSession session,
                                                                                   @NotNull String sessionId,
                                                                                   @NotNull PhpDebugConnectionManager<C> connectionsManager,
                                                                                   @NotNull String serverName,
                                                                                   @NotNull PhpDebugDriver<C> driver) {
    return new PhpIdeDebugProcess<>(session, sessionId, connectionsManager, driver,
                                    new PhpRemoteServerDebugStrategy(session.getProject(), serverName), null);
  }
}
