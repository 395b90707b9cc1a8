package com.jetbrains.php.util.connection;

/**
 * Whether a {@link ServerConnection} listens for incoming connections.
 */
public enum ServerConnectionStatus {
  /**
   * Listening for incoming connections; STOPPED once it no longer listens.
   */
  STARTED,
  STOPPED
}
