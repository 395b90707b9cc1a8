/*
 * Accepts incoming debug connections on a port and passes each accepted socket to the subclass's
 * handle method on its own pooled thread. startListening opens the listening socket, marks the
 * status STARTED and starts a background loop that runs the optional initialization and then
 * accepts sockets while the listening socket stays open. Each accepted socket gets TCP no-delay
 * and registerSocket, is handled on a separate thread, and is closed afterwards through
 * closeDebugSessionConnection. When the loop ends for any reason, stopListening marks the status
 * STOPPED and, if the socket is still open, closes it on a pooled thread and disposes this object.
 * Status is guarded by a private lock and every change is broadcast to registered listeners.
 */
package com.jetbrains.php.util.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessIOExecutorService;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.EventDispatcher;
import com.intellij.util.ThrowableRunnable;
import com.jetbrains.php.debug.connection.PhpConnectionInitializationTask;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ServerConnection implements Disposable {
  private static final Logger LOG = Logger.getInstance(ServerConnection.class);
  /**
   * Thirty seconds, as 30000 milliseconds, given to the initialization task as its time limit.
   */
  private static final long CONNECTION_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

  @NotNull private final PhpIncomingDebugConnectionsSocket myIncomingConnectionsSocket;

  /**
   * Guards only myStatus; it is separate from the monitor that the synchronized startListening and
   * stopListening use.
   */
  private final Object myLock = new Object();
  protected final EventDispatcher<ServerConnectionListener> myDispatcher = EventDispatcher.create(ServerConnectionListener.class);

  private ServerConnectionStatus myStatus = ServerConnectionStatus.STOPPED;

  /**
   * Registering with the parent means disposing the parent also disposes this connection.
   */
  protected ServerConnection(@NotNull PhpIncomingDebugConnectionsSocket socket, @NotNull Disposable parentDisposable) {
    myIncomingConnectionsSocket = socket;

    Disposer.register(parentDisposable, this);
  }

  @NotNull
  public final PhpDebugSocketDescriptor getDescriptor() {
    return myIncomingConnectionsSocket.getDescriptor();
  }

  public final int getPort() {
    return myIncomingConnectionsSocket.getDescriptor().getPort();
  }

  /**
   * The runnable returned by openConnection is not run here but on the background thread. The
   * status is set before that thread starts, so isStarted is already true when this method
   * returns.
   */
  public synchronized void startListening(int port, @Nullable PhpConnectionInitCallback callback) throws ExecutionException {
    LOG.debug("Starting '" + getDescriptiveName() + "' on port " + port);

    ThrowableRunnable<PhpDebugConnectionException> init = myIncomingConnectionsSocket.openConnection(port);

    String connectionType = myIncomingConnectionsSocket.getPresentableName();

    setStatus(ServerConnectionStatus.STARTED);
    ProcessIOExecutorService.INSTANCE.execute(() -> {
      try {
        // A failed initialization returns at once, and the finally block below still stops
        // listening.
        if (!initializeConnection(init, callback, connectionType)) {
          return;
        }
        // The open state is checked again after every accepted socket or accept timeout, so
        // closing the listening socket ends the loop.
        while (myIncomingConnectionsSocket.isConnectionOpened()) {
          try {
            final Socket socket = waitForDebugSessionConnection();
            socket.setTcpNoDelay(true);
            registerSocket(socket);

            // Each session runs on its own thread so the loop can go back to accepting at once.
            ProcessIOExecutorService.INSTANCE.execute(() -> {
              try {
                LOG.debug(MessageFormat.format("Incoming connection on port {0} from {1}", String.valueOf(port), socket.getInetAddress().getHostAddress()));

                handle(socket);
              }
              catch (IOException e) {
                LOG.warn(e);
              }
              finally {
                // The socket is closed even when handle throws; errors while closing are ignored.
                try {
                  LOG.debug("----socket closed");
                  closeDebugSessionConnection(socket);
                }
                catch (IOException ignored) {
                }
              }
            });
          }
          catch (SocketTimeoutException ignored) {
          }
        }
      }
      catch (IOException e) {
        // Errors are logged only while the socket is open, since an error caused by stopListening
        // closing it is expected.
        if (myIncomingConnectionsSocket.isConnectionOpened()) {
          LOG.info("Error while listening on port " + port, e);
        }
      }
      finally {
        LOG.info("Stopped listening on port " + port);

        stopListening();
      }
    });
  }

  private static boolean initializeConnection(@NotNull final ThrowableRunnable<PhpDebugConnectionException> init,
                                              @Nullable final PhpConnectionInitCallback callback,
                                              @NotNull @Nls final String connectionType) {
    // Identity check against the shared EMPTY_INIT marker: nothing to initialize, so accepting may
    // begin.
    if (init == PhpIncomingDebugConnectionsSocket.EMPTY_INIT) {
      return true;
    }

    // Otherwise the task's boolean result decides whether the accept loop runs.
    return new PhpConnectionInitializationTask(init, callback, connectionType, CONNECTION_TIMEOUT).execute();
  }

  /**
   * Hook that does nothing by default; it runs on the accept thread before the socket is handed to
   * its handling thread.
   */
  protected void registerSocket(@NotNull Socket socket) {
  }

  @NotNull
  protected Socket waitForDebugSessionConnection() throws IOException {
    return myIncomingConnectionsSocket.waitForDebugSessionConnection();
  }

  protected void closeDebugSessionConnection(@NotNull Socket socket) throws IOException {
    socket.close();
  }

  /**
   * STOPPED is set and broadcast on every call, even if the connection was already stopped;
   * closing and disposal happen only while the socket is open.
   */
  public synchronized void stopListening() {
    final int port = getPort();
    LOG.debug("Stopping '" + getDescriptiveName() + "' on port " + port);

    setStatus(ServerConnectionStatus.STOPPED);

    if (myIncomingConnectionsSocket.isConnectionOpened()) {
      ThrowableRunnable<PhpDebugConnectionException> closeFuture = myIncomingConnectionsSocket.closeConnection();

      // The close runs on a pooled thread so the caller, which may be the accept thread, does not
      // wait for it.
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        try {
          closeFuture.run();

          if (LOG.isDebugEnabled()) {
            LOG.debug("Stopped '" + getDescriptiveName() + "' on port " + port);
          }
        }
        catch (PhpDebugConnectionException e) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Failed to stop '" + getDescriptiveName() + "' on port " + port);
          }

          LOG.warn("Failed closing '" + getDescriptiveName() + "' on port " + port, e);
        }

        // Runs whether closing succeeded or failed.
        Disposer.dispose(this);
      });
    }
  }

  @Override
  public void dispose() {
  }

  protected abstract void handle(@NotNull Socket socket) throws IOException;

  @NotNull
  public abstract String getDescriptiveName();

  public void addListener(@NotNull ServerConnectionListener listener) {
    myDispatcher.addListener(listener);
  }

  public void removeListener(@NotNull ServerConnectionListener listener) {
    myDispatcher.removeListener(listener);
  }

  /**
   * The field is written under the lock, but listeners are notified after it is released, so
   * callbacks never run while holding myLock.
   */
  protected void setStatus(ServerConnectionStatus status) {
    synchronized (myLock) {
      myStatus = status;
    }
    myDispatcher.getMulticaster().statusChanged(this, status);
  }

  public ServerConnectionStatus getStatus() {
    synchronized (myLock) {
      return myStatus;
    }
  }

  public boolean isStarted() {
    synchronized (myLock) {
      // getStatus takes myLock again, which is allowed because Java monitors are reentrant.
      return getStatus() == ServerConnectionStatus.STARTED;
    }
  }

  /**
   * The hash code prefix tells apart log lines from different connection instances.
   */
  public final void log(String text) {
    LOG.info(hashCode() + "#" + text);
  }

  public final void logEvent(String text) {
    log("---" + text);
  }
}
