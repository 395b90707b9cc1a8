package com.intellij.ide.remote;

/** The shared control-flow token the parsers of this package read; it is unset (null) until something sets it. */
final class FlowToken {
  /**
   * Volatile, so a value set on any thread is seen by every parser.
   */
  private static volatile String token;

  private FlowToken() {
  }

  static String get() {
    return token;
  }
}
