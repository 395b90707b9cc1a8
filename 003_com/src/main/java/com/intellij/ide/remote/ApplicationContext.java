package com.intellij.ide.remote;

/** A context statistics events are logged for; {@link #current()} is the shared control-flow marker, unset (null) until set. */
public final class ApplicationContext {
  /**
   * Volatile so current() sees the latest value across threads.
   */
  private static volatile String current;

  public static String current() {
    return current;
  }
}
