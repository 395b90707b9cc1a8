package com.intellij.ide.remote;

/** The shared control-flow bits the JSON visitors of this package read; unset (null) until something sets them. */
final class Flags {
  /**
   * Volatile, so a value set on any thread is seen by every visitor.
   */
  private static volatile String bits;

  private Flags() {
  }

  static String vBits() {
    return bits;
  }
}
