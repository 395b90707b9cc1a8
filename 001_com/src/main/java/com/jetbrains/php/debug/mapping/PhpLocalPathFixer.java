package com.jetbrains.php.debug.mapping;

import com.intellij.openapi.util.io.FileUtil;
import org.jetbrains.annotations.NotNull;

/**
 * Local roots of path mappings as the local file system looks them up: '/'-separated, whatever separator they were
 * stored with.
 */
public final class PhpLocalPathFixer {
  private PhpLocalPathFixer() {
  }

  public static @NotNull String fixLocalPath(@NotNull String localPath) {
    // Only turns '\' into '/', e.g. "C:\www\app" becomes "C:/www/app"; the path is not otherwise
    // normalized or resolved.
    return FileUtil.toSystemIndependentName(localPath);
  }
}
