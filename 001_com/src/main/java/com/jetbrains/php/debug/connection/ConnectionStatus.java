/*
 * The states a debug connection's status can be set to and reported to listeners.
 */
package com.jetbrains.php.debug.connection;

public enum ConnectionStatus {
  NOT_CONNECTED,
  CONNECTED,
  DISCONNECTED
}
