/*
 * Specializes the generic debug server for Xdebug. The socket passed in decides whether
 * connections are accepted locally or relayed through the cloud. Each accepted stream pair becomes
 * an XdebugConnection. A connection that no IDE session started goes to an Xdebug external handler
 * bound to this server.
 */
package com.jetbrains.php.debug.xdebug.connection;

import com.intellij.openapi.Disposable;
import com.jetbrains.php.debug.connection.PhpDebugExternalConnectionHandler;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.debug.xdebug.XdebugExtension;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionsSocket;

import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Accepts Xdebug's connections on a socket; each one speaks DBGp.
 */
public class XdebugServer extends PhpDebugServer<XdebugConnection> {
  public XdebugServer(@NotNull PhpIncomingDebugConnectionsSocket socket, @NotNull Disposable parentDisposable) {
    super(socket, parentDisposable);
  }

  @Override
  protected XdebugConnection createConnection(@NotNull InputStream inputStream, @NotNull OutputStream outputStream) {
    // Wraps the streams as given, making a new connection object for each accepted stream pair.
    return new XdebugConnection(inputStream, outputStream);
  }

  @Override
  protected PhpDebugExternalConnectionHandler<XdebugConnection> createExternalConnectionHandler(@NotNull XdebugConnection connection) {
    return new XdebugExternalConnectionHandler(connection, this);
  }

  @Override
  public String getDescriptiveName() {
    return XdebugExtension.INSTANCE.getName();
  }
}
