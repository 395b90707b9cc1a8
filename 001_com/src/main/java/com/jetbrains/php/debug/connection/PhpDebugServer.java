/*
 * Accepts incoming debugger connections and routes each one by its session id: to a registered
 * handler if there is one, otherwise to an external-connection handler if any listeners are
 * registered, otherwise the connection is detached. Handlers, their permanence flags and the
 * listeners are shared state guarded by myLock. Registration is refused while the server is
 * STOPPED, and removing a handler or listener stops listening once none of either remain.
 * Subclasses supply the concrete connection and the external handler.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.xdebugger.settings.XDebuggerSettingsManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.common.PhpDetachReasonMessage;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.util.connection.ConnectionHandler;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionsSocket;
import com.jetbrains.php.util.connection.ServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

public abstract class PhpDebugServer<C extends PhpDebugConnection> extends ServerConnection
  implements PhpListeningProjectsProvider, PhpIncomingDebugConnectionServer<C> {

  /**
   * Session id to the handler that takes connections carrying that id.
   */
  private final Map<String, ConnectionHandler<C>> myIdHandlerMap = new HashMap<>();
  /**
   * Per session id, whether the handler stays registered after it has taken a connection; kept in
   * step with myIdHandlerMap.
   */
  private final Map<String, Boolean> myIdPermanentMap = new HashMap<>();
  private final List<PhpDebugExternalConnectionsAccepter> myConnectionListeners = new ArrayList<>();
  private final Random sessionNumberGenerator = new Random();

  protected final Object myLock = new Object();

  protected PhpDebugServer(@NotNull PhpIncomingDebugConnectionsSocket incomingDebugConnectionsSocket,
                           @NotNull Disposable parentDisposable) {
    super(incomingDebugConnectionsSocket, parentDisposable);
  }

  @Override
  protected void handle(@NotNull Socket socket) throws IOException {
    handle(socket.getInputStream(), socket.getOutputStream());
  }

  protected final void handle(@NotNull InputStream inputStream, @NotNull OutputStream outputStream) throws IOException {
    C connection = null;
    synchronized (myLock) {
      // Caps concurrent handle calls at MAX_CONNECTED_COUNT (50); the 51st simultaneous connection
      // is logged and returned from without being read.
      if (myConnected >= MAX_CONNECTED_COUNT) {
        logEvent("too many connected connections");
        return;
      }
      ++myConnected;
    }

    try {
      connection = createConnection(inputStream, outputStream);
      // Ties the connection to the settings manager's lifetime so it is disposed with it; the
      // finally block also disposes it when handling ends.
      Disposer.register(XDebuggerSettingsManager.getInstance(), connection);
      // The session id is read only after init, so the lookup below sees the id the connection
      // itself reported.
      connection.init();
      String sessionId = connection.getSessionId();

      ConnectionHandler<C> handler;
      synchronized (myLock) {
        handler = myIdHandlerMap.get(sessionId);
        if (handler != null) {
          //If handler is temporary then remove it
          Boolean isPermanent = myIdPermanentMap.get(sessionId);
          assert isPermanent != null;
          // A temporary handler serves one connection only: a later connection with the same id
          // finds no handler and takes the external path. Removal may also stop listening through
          // tryStop.
          if (!isPermanent) {
            unregisterSessionHandler(sessionId);
          }
        }
      }
      if (handler != null) {
        handler.handle(connection);
      }
      else if (getConnectionListeners().size() != 0) {
        createExternalConnectionHandler(connection);
      }
      else {
        connection.startDetach(PhpDetachReasonMessage.NoExternalConnectionListeners.INSTANCE.getMessage());
      }

      // Runs in all three cases, including after startDetach, once the connection's routing is
      // decided.
      connection.connect();
    }
    finally {
      // Decremented even when creation or init throws, so failed connections do not use up the 50
      // slots.
      synchronized (myLock) {
        --myConnected;
      }
      if (connection != null) {
        Disposer.dispose(connection);
      }
    }
  }


  @Override
  @NotNull
  public List<Project> getListeningProjects() {
    List<Project> projects = new ArrayList<>();
    for (PhpDebugExternalConnectionsAccepter connectionListener : getConnectionListeners()) {
      if (connectionListener.isStarted()) {
        projects.add(connectionListener.getProject());
      }
    }
    return projects;
  }

  @NotNull
  public List<PhpDebugExternalConnectionsAccepter> getConnectionListeners() {
    synchronized (myLock) {
      // Returns a copy so callers can iterate without holding myLock.
      return new ArrayList<>(myConnectionListeners);
    }
  }

  @Override
  @NotNull
  public PhpDebugSessionId registerSessionHandler(boolean permanent, @NotNull ConnectionHandler<C> connectionHandler) throws ExecutionException {
    synchronized (myLock) {
      String sessionId = generateNewSessionId();
      registerSessionHandler(sessionId, permanent, connectionHandler);
      return new PhpDebugSessionId(sessionId);
    }
  }

  @Override
  public boolean isRegistered(@NotNull String sessionId) {
    return myIdHandlerMap.containsKey(sessionId);
  }

  public static final int MAX_CONNECTED_COUNT = 50;

  private volatile int myConnected = 0;

  @SuppressWarnings("UnnecessaryBoxing")
  @Override
  @NotNull
  public String generateNewSessionId() {
    int sessionId;
    // Draws ids until one is not in myIdHandlerMap; ids lie in 10000..19999.
    while (isRegistered(String.valueOf(sessionId = generateSessionId()))) {
      // do nothing
    }
    return String.valueOf(sessionId);
  }

  @Override
  public void registerSessionHandler(@NotNull String sessionId,
                                     boolean permanent,
                                     @NotNull ConnectionHandler<C> connectionHandler) throws ExecutionException {
    synchronized (myLock) {
      // Any status other than STOPPED or STARTED leaves the handler unregistered without an error.
      switch (getStatus()) {
        case STOPPED:
          throw new ExecutionException(PhpBundle.message("cannot.register.handler"));
        case STARTED:
          if (myIdHandlerMap.containsKey(sessionId)) {
            throw new ExecutionException(PhpBundle.message("handler.with.the.same.session.id.is.already.registered"));
          }
          myIdHandlerMap.put(sessionId, connectionHandler);
          myIdPermanentMap.put(sessionId, permanent);
      }
    }
  }

  @Override
  public void unregisterSessionHandler(@NotNull String sessionId) {
    synchronized (myLock) {
      myIdPermanentMap.remove(sessionId);
      myIdHandlerMap.remove(sessionId);
      tryStop();
    }
  }

  public void registerExternalConnectionListener(@NotNull PhpDebugExternalConnectionsAccepter connectionsListener) throws ExecutionException {
    synchronized (myLock) {
      switch (getStatus()) {
        case STOPPED:
          throw new ExecutionException(PhpBundle.message("cannot.register.handler"));
        case STARTED:
          myConnectionListeners.add(connectionsListener);
      }
    }
  }

  public boolean unregisterExternalConnectionListener(@NotNull PhpDebugExternalConnectionsAccepter connectionsListener) {
    synchronized (myLock) {
      boolean result = myConnectionListeners.remove(connectionsListener);
      tryStop();
      return result;
    }
  }

  private void tryStop() {
    // Listening stops only when no session handlers and no external listeners remain.
    if (myIdHandlerMap.isEmpty() && myConnectionListeners.isEmpty()) {
      stopListening();
    }
  }

  protected abstract C createConnection(@NotNull InputStream inputStream, @NotNull OutputStream outputStream);

  protected abstract PhpDebugExternalConnectionHandler<C> createExternalConnectionHandler(@NotNull C connection);

  private int generateSessionId() {
    // nextInt(10000) yields 0..9999, so for example 4821 becomes session id 14821.
    return 10000 + sessionNumberGenerator.nextInt(10000);
  }
}
