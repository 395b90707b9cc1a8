/*
 * Specializes the generic debug server for the Zend Debugger. For each accepted connection, the
 * base class calls it to wrap the streams in a ZendDebuggerConnection and to create that
 * connection's external-connection handler.
 */
package com.jetbrains.php.debug.zend.connection;

import com.intellij.openapi.Disposable;
import com.jetbrains.php.debug.connection.PhpDebugExternalConnectionHandler;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.debug.zend.ZendDebuggerExtension;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionsSocket;

import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Accepts the Zend Debugger's connections on a socket; each one speaks the Zend Debugger's binary protocol.
 */
public class ZendDebuggerServer extends PhpDebugServer<ZendDebuggerConnection> {
  public ZendDebuggerServer(@NotNull PhpIncomingDebugConnectionsSocket socket, @NotNull Disposable parentDisposable) {
    super(socket, parentDisposable);
  }

  @Override
  protected ZendDebuggerConnection createConnection(@NotNull InputStream inputStream, @NotNull OutputStream outputStream) {
    return new ZendDebuggerConnection(inputStream, outputStream);
  }

  @Override
  protected PhpDebugExternalConnectionHandler<ZendDebuggerConnection> createExternalConnectionHandler(@NotNull ZendDebuggerConnection connection) {
    // The handler is given this server as well as the connection.
    return new ZendDebuggerExternalConnectionHandler(connection, this);
  }

  @Override
  public String getDescriptiveName() {
    // The server's descriptive name is the Zend Debugger extension's name.
    return ZendDebuggerExtension.INSTANCE.getName();
  }
}
