/*
 * Listens on a local TCP port for the connections the debugger receives. openConnection binds the
 * socket and must come first. After that, each call to waitForDebugSessionConnection accepts one
 * connection, or throws a timeout after a second with none. closeConnection returns a step that
 * closes the socket it captured. The socket and its bound port are kept in volatile fields, so a
 * thread that accepts or closes sees what the opening thread stored.
 */
package com.jetbrains.php.util.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.util.ThrowableRunnable;
import com.jetbrains.php.PhpBundle;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;

/**
 * Debug connections that PHP opens to a port of this machine: a server socket bound to it. Accepting
 * gives up every second so the listening loop sees when the socket was closed.
 */
public class PhpIncomingDebugConnectionsServerSocket implements PhpIncomingDebugConnectionsSocket {
  private static final int ACCEPT_TIMEOUT_MS = 1000;

  private volatile ServerSocket myServerSocket;
  private volatile int myPort;

  @Override
  public @NotNull ThrowableRunnable<PhpDebugConnectionException> openConnection(int port) throws ExecutionException {
    try {
      ServerSocket serverSocket = new ServerSocket();
      // Reusing the address lets the port be bound again soon after an earlier listener on it has
      // closed.
      serverSocket.setReuseAddress(true);
      serverSocket.bind(new InetSocketAddress(port));
      serverSocket.setSoTimeout(ACCEPT_TIMEOUT_MS);
      myServerSocket = serverSocket;
      // The port actually bound is stored, so when port 0 is asked for, getDescriptor reports the
      // free port the system picked.
      myPort = serverSocket.getLocalPort();
    }
    catch (IOException e) {
      throw new ExecutionException(PhpBundle.message("debug.cannot.listen.on.port", port) + ": " + e.getMessage(), e);
    }
    // Binding has already done all the work, so there is no further step to run.
    return EMPTY_INIT;
  }

  @Override
  public boolean isConnectionOpened() {
    ServerSocket serverSocket = myServerSocket;
    return serverSocket != null && !serverSocket.isClosed();
  }

  @Override
  public @NotNull Socket waitForDebugSessionConnection() throws IOException {
    ServerSocket serverSocket = myServerSocket;
    // Before openConnection nothing listens, so waiting fails at once instead of blocking.
    if (serverSocket == null) throw new IOException("not listening");
    return serverSocket.accept();
  }

  @Override
  public @NotNull ThrowableRunnable<PhpDebugConnectionException> closeConnection() {
    // The socket is read now, so the returned step closes the one that was open when closing was
    // asked for.
    ServerSocket serverSocket = myServerSocket;
    return () -> {
      try {
        if (serverSocket != null) serverSocket.close();
      }
      catch (IOException e) {
        throw new PhpDebugConnectionException("Cannot close the socket on port " + myPort, e);
      }
    };
  }

  @Override
  public @NotNull PhpDebugSocketDescriptor getDescriptor() {
    return new PhpDebugSocketDescriptor(myPort);
  }

  @Override
  public @NotNull String getPresentableName() {
    return "TCP";
  }
}
