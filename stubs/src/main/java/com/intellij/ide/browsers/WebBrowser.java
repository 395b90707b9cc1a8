// Stand-in for the platform's WebBrowser: a browser the IDE can open pages in (its name and the path of its executable).
package com.intellij.ide.browsers;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WebBrowser {
  private final UUID myId;
  private final String myName;
  private final String myPath;

  public WebBrowser(@NotNull UUID id, @NotNull String name, @Nullable String path) {
    myId = id;
    myName = name;
    myPath = path;
  }

  @NotNull
  public UUID getId() {
    return myId;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public String getPath() {
    return myPath;
  }
}
