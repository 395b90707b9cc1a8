package com.jetbrains.php.util.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.util.ThrowableRunnable;

import java.io.IOException;
import java.net.Socket;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * The socket on which a {@link ServerConnection} takes the debugger's connections. Opening it binds it
 * at once and hands back the step that makes it ready (run under a time limit), or {@link #EMPTY_INIT}
 * when there is none; closing it hands back the step that releases it.
 */
public interface PhpIncomingDebugConnectionsSocket {
  /**
   * The init step of sockets that are ready as soon as openConnection returns.
   */
  ThrowableRunnable<PhpDebugConnectionException> EMPTY_INIT = () -> {};

  @NotNull ThrowableRunnable<PhpDebugConnectionException> openConnection(int port) throws ExecutionException;

  boolean isConnectionOpened();

  /** The next incoming connection; a SocketTimeoutException when none came in time. */
  @NotNull Socket waitForDebugSessionConnection() throws IOException;

  /**
   * Nothing is released until the returned step runs.
   */
  @NotNull ThrowableRunnable<PhpDebugConnectionException> closeConnection();

  /** Valid once the socket is open. */
  @NotNull PhpDebugSocketDescriptor getDescriptor();

  /**
   * Names the kind of socket to the user.
   */
  @NotNull @Nls String getPresentableName();
}
