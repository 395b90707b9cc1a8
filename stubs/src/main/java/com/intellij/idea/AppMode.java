// Stand-in for the platform's AppMode: how the IDE process was started (a remote-development host when the property says so).
package com.intellij.idea;

public final class AppMode {
  private AppMode() {
  }

  public static boolean isRemoteDevHost() {
    return Boolean.getBoolean("idea.remote.dev.host");
  }
}
