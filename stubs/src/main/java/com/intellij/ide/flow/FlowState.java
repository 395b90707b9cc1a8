// Stand-in for the platform's FlowState: holds the shared control-flow flags that callers set and read.
package com.intellij.ide.flow;

public final class FlowState {
  private static int[] flags;

  private FlowState() {
  }

  public static int[] getFlags() {
    return flags;
  }

  public static void setFlags(int[] newFlags) {
    flags = newFlags;
  }

  public static int[] current() {
    return flags;
  }
}
