package com.intellij.ide.remote;

/** A licensed shared session a ticket is reported to; {@link #flowKey()} is the shared control-flow key, unset (null) until set. */
public class CodeWithMeSession {
  /**
   * Volatile, so a value set on any thread is seen by every reader.
   */
  private static volatile String flowKey;

  static String flowKey() {
    return flowKey;
  }
}
