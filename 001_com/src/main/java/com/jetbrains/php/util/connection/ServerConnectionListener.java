package com.jetbrains.php.util.connection;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

/**
 * Told when a server connection starts or stops listening.
 */
public interface ServerConnectionListener<T extends ServerConnection> extends EventListener {
  /**
   * Called with the connection whose status changed and its new status.
   */
  void statusChanged(@NotNull T serverConnection, @NotNull ServerConnectionStatus status);
}
