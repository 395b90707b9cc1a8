/*
 * Tests a ServerConnection subclass against a real TCP socket on the loopback address. LocalSocket
 * binds a ServerSocket when openConnection is called and hands back the init runnable it was built
 * with. EchoLineServer records three things: the bytes of the connection it handles, every status
 * its listener reports, and whether dispose was called. The first test connects a client, sends a
 * payload, ends its output and then stops the server. The second test gives one server a throwing
 * init and another a no-op init, and compares what each does with the start callback.
 */
package com.jetbrains.php.util.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.Disposer;
import com.intellij.testFramework.PluginTestUtil;
import com.intellij.util.ThrowableRunnable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerConnectionTest {
  @BeforeAll
  static void start() throws Exception {
    // Starts the platform application once for the class, before either test builds a server.
    PluginTestUtil.startApplication();
  }

  /** A local TCP port as the debugger's connections come in on it. */
  private static final class LocalSocket implements PhpIncomingDebugConnectionsSocket {
    /**
     * Handed back unchanged by every openConnection call; the tests pass EMPTY_INIT, a no-op
     * lambda, or a lambda that throws.
     */
    private final ThrowableRunnable<PhpDebugConnectionException> myInit;
    /**
     * Volatile so that a socket opened on one thread is seen by whichever thread later accepts on
     * it, closes it or reads its port.
     */
    private volatile ServerSocket mySocket;

    LocalSocket(ThrowableRunnable<PhpDebugConnectionException> init) {
      myInit = init;
    }

    @Override
    public ThrowableRunnable<PhpDebugConnectionException> openConnection(int port) throws ExecutionException {
      try {
        // Backlog of 5, bound to the loopback address only; port 0 asks the operating system for a
        // free port.
        mySocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        // With this timeout, accept throws SocketTimeoutException after 100 ms without a client
        // instead of blocking forever.
        mySocket.setSoTimeout(100);
      }
      catch (IOException e) {
        // A bind failure, such as a port already in use, surfaces as an ExecutionException naming
        // the port.
        throw new ExecutionException("port " + port, e);
      }
      return myInit;
    }

    @Override
    public boolean isConnectionOpened() {
      // False before openConnection has run and again once the socket is closed.
      return mySocket != null && !mySocket.isClosed();
    }

    @Override
    public Socket waitForDebugSessionConnection() throws IOException {
      // Blocks for at most 100 ms because of the timeout set on open, then throws
      // SocketTimeoutException if no client came.
      return mySocket.accept();
    }

    @Override
    public ThrowableRunnable<PhpDebugConnectionException> closeConnection() {
      // Nothing closes until the caller runs the returned action; an IOException from close is
      // rethrown as PhpDebugConnectionException.
      return () -> {
        try {
          mySocket.close();
        }
        catch (IOException e) {
          throw new PhpDebugConnectionException("close", e);
        }
      };
    }

    @Override
    public PhpDebugSocketDescriptor getDescriptor() {
      // Reports the port actually bound, so with port 0 the caller learns the number the system
      // chose.
      return new PhpDebugSocketDescriptor(mySocket.getLocalPort());
    }

    @Override
    public String getPresentableName() {
      return "local port";
    }
  }

  private static final class EchoLineServer extends ServerConnection {
    /**
     * Completes with the first handled connection's text; a CompletableFuture completes only once,
     * so later connections cannot replace it.
     */
    final CompletableFuture<String> received = new CompletableFuture<>();
    /**
     * Reaches zero when dispose runs, which the tests await as the sign that the server has shut
     * down.
     */
    final CountDownLatch disposed = new CountDownLatch(1);
    /**
     * A copy-on-write list, because the listener may add to it on another thread while the test
     * thread reads it.
     */
    final List<ServerConnectionStatus> statuses = new CopyOnWriteArrayList<>();

    EchoLineServer(PhpIncomingDebugConnectionsSocket socket) {
      super(socket, Disposer.newDisposable());
      addListener((connection, status) -> statuses.add(status));
    }

    @Override
    protected void handle(Socket socket) throws IOException {
      // readAllBytes returns only at end of stream, so handle waits until the client shuts down
      // its output.
      received.complete(new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Override
    public String getDescriptiveName() {
      return "test server";
    }

    @Override
    public void dispose() {
      // Only counts down; nothing else is released here.
      disposed.countDown();
    }
  }

  @Test
  void debuggerConnectionIsHandedToTheServerUntilItStops() throws Exception {
    EchoLineServer server = new EchoLineServer(new LocalSocket(PhpIncomingDebugConnectionsSocket.EMPTY_INIT));
    // Port 0 lets the system pick a free port, which getPort then reports; no start callback is
    // passed.
    server.startListening(0, null);
    assertTrue(server.isStarted());
    try (Socket debugger = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
      OutputStream out = debugger.getOutputStream();
      out.write("<init/>".getBytes(StandardCharsets.UTF_8));
      // Signals end of stream, without which readAllBytes in handle would never return.
      debugger.shutdownOutput();
      assertEquals("<init/>", server.received.get(10, TimeUnit.SECONDS));
      // The server sends nothing back, so read returns -1 only once the server's end of the
      // connection is closed or shut for output.
      assertEquals(-1, debugger.getInputStream().read());
    }
    server.stopListening();
    assertTrue(server.disposed.await(10, TimeUnit.SECONDS));
    assertFalse(server.isStarted());
    // Only the first and last statuses are pinned; any statuses reported in between are not
    // checked.
    assertEquals(ServerConnectionStatus.STARTED, server.statuses.get(0));
    assertEquals(ServerConnectionStatus.STOPPED, server.statuses.get(server.statuses.size() - 1));
  }

  @Test
  void failedInitializationStopsTheServerAndSkipsTheCallback() throws Exception {
    List<Object> inits = new CopyOnWriteArrayList<>();
    EchoLineServer server = new EchoLineServer(new LocalSocket(() -> {
      // Stands for an initialization that fails once the port is open.
      throw new PhpDebugConnectionException("proxy refused");
    }));
    server.startListening(0, inits::add);
    // Waits for dispose before checking state, so the failure has been handled by the time the
    // asserts run.
    assertTrue(server.disposed.await(10, TimeUnit.SECONDS));
    assertFalse(server.isStarted());
    assertTrue(inits.isEmpty());

    // A second server with a no-op init shows that the callback does run when init succeeds, so
    // the empty list above is not just a callback that never fires.
    EchoLineServer ready = new EchoLineServer(new LocalSocket(() -> {}));
    ready.startListening(0, inits::add);
    // The callback arrives asynchronously, so the test polls every 10 ms for up to 10 seconds.
    long deadline = System.currentTimeMillis() + 10_000;
    while (inits.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10);
    assertEquals(1, inits.size());
    assertTrue(ready.isStarted());
    // Releases the port the second server still holds.
    ready.stopListening();
  }
}
