package com.jetbrains.php.util.connection;

import org.jetbrains.annotations.Nullable;

/**
 * Told once a debug server's listening socket is ready for the debugger's connections. A server that
 * needs no registration step (a local port) passes no request.
 */
@FunctionalInterface
public interface PhpConnectionInitCallback {
  void onInit(@Nullable Object request);
}
