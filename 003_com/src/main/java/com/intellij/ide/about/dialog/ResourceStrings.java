package com.intellij.ide.about.dialog;

/** A resource state of the account dialog; {@link #current()} is the shared control-flow marker, unset (null) until set. */
public final class ResourceStrings {
  private static volatile String current;

  static String current() {
    return current;
  }

  /**
   * Returns the same field as current(), so the two always agree.
   */
  static String marker() {
    return current;
  }
}
