/*
 * openConnection only records the port and returns connect for the caller to run. connect opens
 * the socket, sends cloudinit with the user id, and keeps the socket only on a successful reply.
 * waitForDebugSessionConnection hands that socket out once, then reports a timeout while it stays
 * open, and dials again after it closes. closeConnection clears the opened flag at once and defers
 * closing the socket.
 */
package com.jetbrains.php.debug.xdebug.cloud.connection;

import com.intellij.util.ThrowableRunnable;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpInputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.cloud.CloudConnectionResponse;
import com.jetbrains.php.util.connection.PhpDebugConnectionException;
import com.jetbrains.php.util.connection.PhpDebugSocketDescriptor;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionsSocket;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.jetbrains.annotations.NotNull;

/**
 * Debug sessions relayed by an Xdebug Cloud proxy: the IDE connects to the proxy, registers its user
 * id with "cloudinit", and the next debug session for that id comes over the same connection. After
 * a session the IDE connects again for the next one.
 */
public class XdebugCloudSocket implements PhpIncomingDebugConnectionsSocket {
  /**
   * Each wait call that finds the handed-out session still open sleeps this long before timing
   * out, which spaces out repeated calls.
   */
  private static final int WAIT_MS = 1000;

  private final String myCloudId;
  private final String myHost;
  private volatile int myPort;
  /**
   * These fields are volatile so that a write made on one thread is seen by the others.
   */
  private volatile boolean myOpened;
  private volatile Socket mySocket;
  /**
   * True once mySocket has been returned to a caller; connect resets it to false for each new
   * registration.
   */
  private volatile boolean mySocketHandedOut;

  public XdebugCloudSocket(@NotNull String cloudId, @NotNull String host) {
    myCloudId = cloudId;
    myHost = host;
  }

  @Override
  public @NotNull ThrowableRunnable<PhpDebugConnectionException> openConnection(int port) {
    // Nothing is opened here. The port is kept for connect and for the descriptor, and the caller
    // runs the returned action.
    myPort = port;
    myOpened = true;
    return this::connect;
  }

  private void connect() throws PhpDebugConnectionException {
    try {
      Socket socket = new Socket(myHost, myPort);
      DbgpRequest<CloudConnectionResponse> request = new DbgpRequest<>(DbgpRequest.CLOUD_INIT_REQUEST) {
        {
          addParameter("u", myCloudId);
        }
      };
      // cloudinit goes out as the first request on this socket, with request id 1.
      request.setRequestId(1);
      new XdebugConnection.MyOutputWriter(socket.getOutputStream()).write(request);
      DbgpInputMessage response = DbgpUtil.readMessage(socket.getInputStream());
      // On an error reply or a refusal, the new socket is closed before throwing, and mySocket
      // keeps its previous value.
      if (response instanceof ErrorResponse) {
        socket.close();
        throw new PhpDebugConnectionException(((ErrorResponse)response).getErrorMessage());
      }
      if (!(response instanceof CloudConnectionResponse) || !((CloudConnectionResponse)response).isSuccess()) {
        socket.close();
        throw new PhpDebugConnectionException("Xdebug Cloud refused the user id " + myCloudId);
      }
      mySocket = socket;
      mySocketHandedOut = false;
    }
    catch (IOException e) {
      // Failures while connecting, writing or reading the reply are rethrown with the host and
      // port in the message.
      throw new PhpDebugConnectionException("Cannot connect to Xdebug Cloud at " + myHost + ":" + myPort, e);
    }
  }

  @Override
  public boolean isConnectionOpened() {
    return myOpened;
  }

  /**
   * The registered connection, once; the next call waits for that session to end and connects anew.
   */
  @Override
  public @NotNull Socket waitForDebugSessionConnection() throws IOException {
    Socket socket = mySocket;
    // This is the first call after a registration, so the registered socket is handed out.
    if (socket != null && !mySocketHandedOut) {
      mySocketHandedOut = true;
      return socket;
    }
    // The handed-out session is still open. The method waits, then throws a timeout so the caller
    // can ask again. An interrupt cuts the wait short and leaves the thread's interrupt flag set.
    if (socket != null && !socket.isClosed()) {
      try {
        Thread.sleep(WAIT_MS);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      throw new SocketTimeoutException("the debug session is still running");
    }
    // Either the previous session's socket is closed or none was ever registered, so the socket
    // registers again; a failure comes out as an IOException.
    try {
      connect();
    }
    catch (PhpDebugConnectionException e) {
      throw new IOException(e.getMessage(), e);
    }
    mySocketHandedOut = true;
    return mySocket;
  }

  @Override
  public @NotNull ThrowableRunnable<PhpDebugConnectionException> closeConnection() {
    // The flag drops at once, but the socket captured here is closed only when the returned action
    // runs. A socket registered after this call is not the one closed.
    myOpened = false;
    Socket socket = mySocket;
    return () -> {
      try {
        if (socket != null) socket.close();
      }
      catch (IOException e) {
        throw new PhpDebugConnectionException("Cannot close the connection to Xdebug Cloud", e);
      }
    };
  }

  @Override
  public @NotNull PhpDebugSocketDescriptor getDescriptor() {
    // Only the port is given; the host is not part of the descriptor.
    return new PhpDebugSocketDescriptor(myPort);
  }

  @Override
  public @NotNull String getPresentableName() {
    return "Xdebug Cloud";
  }
}
