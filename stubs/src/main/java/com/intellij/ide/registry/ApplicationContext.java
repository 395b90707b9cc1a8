// Stand-in for the platform's registry ApplicationContext: holds the shared control-flow flags that callers set and read.
package com.intellij.ide.registry;

public final class ApplicationContext {
  private static int[] flags;

  private ApplicationContext() {
  }

  public static int[] getFlags() {
    return flags;
  }

  public static void setFlags(int[] newFlags) {
    flags = newFlags;
  }

  public static int[] getState() {
    return flags;
  }
}
