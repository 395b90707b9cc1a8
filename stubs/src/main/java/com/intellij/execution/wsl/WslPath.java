// Stand-in for the platform's WslPath: tells paths into a WSL distribution (\\wsl$\... or \\wsl.localhost\...) from others.
package com.intellij.execution.wsl;

import org.jetbrains.annotations.NotNull;

public final class WslPath {
  private WslPath() {
  }

  public static boolean isWslUncPath(@NotNull String path) {
    String p = path.replace('/', '\\').toLowerCase(java.util.Locale.ROOT);
    return p.startsWith("\\\\wsl$\\") || p.startsWith("\\\\wsl.localhost\\");
  }
}
