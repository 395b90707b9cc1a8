// Stand-in for the platform's EnvironmentKey: the id of a value the IDE's environment (a headless run's settings) may give.
package com.intellij.ide.environment;

import org.jetbrains.annotations.NotNull;

public final class EnvironmentKey {
  private final String myId;

  private EnvironmentKey(@NotNull String id) {
    myId = id;
  }

  public static @NotNull EnvironmentKey create(@NotNull String id) {
    return new EnvironmentKey(id);
  }

  public @NotNull String getId() {
    return myId;
  }
}
