package com.intellij.ide.O;

/** The shared control-flow flags some client classes set and read; unset (null) until something sets them. */
public final class E {
  /**
   * The array is stored as given, not copied; the field is volatile so readers on other threads
   * see each set.
   */
  private static volatile int[] flags;

  private E() {
  }

  public static int[] O() {
    return flags;
  }

  public static void O(int[] newFlags) {
    flags = newFlags;
  }
}
