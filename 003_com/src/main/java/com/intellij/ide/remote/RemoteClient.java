package com.intellij.ide.remote;

/** A client that presents account dialogs remotely; {@link #mode()} is the shared control-flow marker, unset (null) until set. */
final class RemoteClient {
  /**
   * Volatile, so a value set on any thread is seen by every reader.
   */
  private static volatile String mode;

  static String mode() {
    return mode;
  }
}
