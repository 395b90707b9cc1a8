package com.jetbrains.php.debug.connection;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

/**
 * Told each time a debug connection's status is set.
 */
public interface ConnectionListener<T extends PhpDebugConnection> extends EventListener {
  /**
   * The connection is passed too, so one listener can serve several connections.
   */
  void statusChanged(@NotNull T connection, @NotNull ConnectionStatus status);
}
