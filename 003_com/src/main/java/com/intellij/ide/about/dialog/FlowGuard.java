package com.intellij.ide.about.dialog;

/** The shared control-flow state the routers of this package read; unset (null) until something sets it. */
final class FlowGuard {
  /**
   * Volatile so every reader of state() sees the latest value.
   */
  private static volatile String state;

  private FlowGuard() {
  }

  static String state() {
    return state;
  }
}
