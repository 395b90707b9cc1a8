package com.intellij.ide.sharing;

/** Receives the shared control-flow state the sharing panels report; keeps the last one. */
public final class ComponentRegistry {
  private static volatile int[] state;

  private ComponentRegistry() {
  }

  /**
   * Keeps the array given; each report replaces the last, and earlier ones are dropped.
   */
  public static void report(int[] newState) {
    state = newState;
  }
}
