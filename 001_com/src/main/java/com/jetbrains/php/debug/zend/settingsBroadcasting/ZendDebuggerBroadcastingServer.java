/*
 * Answers each accepted connection with a single settings line, and tracks which debug listeners
 * keep it running. The base ServerConnection accepts sockets and calls handle for each one.
 * getSettings reads the project's Zend Debugger host setting at that moment, so a changed setting
 * shows up on the next connection. Listeners can be added only while the server is started, and
 * removing the last one stops listening. Both operations hold the listener list's lock, so each
 * check and change happen together.
 */
package com.jetbrains.php.debug.zend.settingsBroadcasting;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionsSocket;
import com.jetbrains.php.util.connection.ServerConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Tells a browser's Zend Debugger toolbar where to send its debug sessions: whoever connects gets one line,
 * "debug_host=HOSTS&debug_port=PORT", with the hosts the project's debug settings name and the port the
 * Zend Debugger server listens on. It serves while projects listen for external connections.
 */
public class ZendDebuggerBroadcastingServer extends ServerConnection {
  private final Project myProject;
  private final int myDebugPort;
  /**
   * Guarded by its own monitor; going from one listener to none stops the server.
   */
  private final List<PhpDebugExternalConnectionsAccepter> myConnectionListeners = new ArrayList<>();

  public ZendDebuggerBroadcastingServer(@NotNull PhpIncomingDebugConnectionsSocket socket,
                                        @NotNull Disposable parentDisposable,
                                        @NotNull Project project,
                                        int debugPort) {
    super(socket, parentDisposable);
    myProject = project;
    myDebugPort = debugPort;
  }

  @Nls
  @NotNull
  public static String getDescriptiveNameText() {
    return "Zend Debugger settings broadcasting";
  }

  @Override
  public String getDescriptiveName() {
    return getDescriptiveNameText();
  }

  @NotNull
  private String getSettings() {
    String hosts = PhpProjectDebugConfiguration.getInstance(myProject).getZendDebuggerHost();
    return "debug_host=" + hosts + "&debug_port=" + myDebugPort;
  }

  @Override
  protected void handle(@NotNull Socket socket) throws IOException {
    OutputStream out = socket.getOutputStream();
    // The trailing newline ends the one line the client reads, and UTF-8 fixes the encoding
    // whatever the platform default is.
    out.write((getSettings() + "\n").getBytes(StandardCharsets.UTF_8));
    // Pushes the bytes out now rather than leaving them in a buffer.
    out.flush();
  }

  public void registerExternalConnectionListener(@NotNull PhpDebugExternalConnectionsAccepter listener) throws ExecutionException {
    synchronized (myConnectionListeners) {
      // Checked under the lock, so a listener cannot slip onto a server that is not started.
      if (!isStarted()) {
        throw new ExecutionException(PhpBundle.message("cannot.register.handler"));
      }
      myConnectionListeners.add(listener);
    }
  }

  /**
   * The last listener gone, the server stops.
   */
  public void unregisterExternalConnectionListener(@NotNull PhpDebugExternalConnectionsAccepter listener) {
    synchronized (myConnectionListeners) {
      // remove returns false for a listener that was never registered, so an unknown or repeated
      // unregister cannot stop the server; only a real removal that empties the list does.
      if (myConnectionListeners.remove(listener) && myConnectionListeners.isEmpty()) {
        stopListening();
      }
    }
  }
}
