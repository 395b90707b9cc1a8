package com.intellij.ide.archive;

/** The shared control-flow token the classes of this package read; unset (null) until something sets it. */
final class Token {
  /**
   * Volatile so each call to l() sees the latest value across threads.
   */
  private static volatile String token;

  private Token() {
  }

  static String l() {
    return token;
  }
}
