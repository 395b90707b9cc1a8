package com.jetbrains.php.util.connection;

import org.jetbrains.annotations.Nullable;

/**
 * Told once a debug server is ready for the debugger's connections: with no error when it listens, else with the message
 * of what went wrong (e.g. a cloud server that could not be reached).
 */
@FunctionalInterface
public interface PhpConnectionInitCallback {
  /**
   * A null error means the server listens. Otherwise the argument is the message of the failure.
   */
  void onInit(@Nullable String error);
}
