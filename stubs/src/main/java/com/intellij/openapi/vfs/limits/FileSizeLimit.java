// Stand-in for the platform's FileSizeLimit: the size past which a file's content is not loaded (the idea.max.content.load.filesize
// property, in kilobytes; 20 MB by default).
package com.intellij.openapi.vfs.limits;

import org.jetbrains.annotations.Nullable;

public final class FileSizeLimit {
  private FileSizeLimit() {
  }

  public static boolean isTooLarge(long size, @Nullable String extension) {
    // The extension is ignored in this stub, unlike the platform's limits per file type.
    return size > Long.getLong("idea.max.content.load.filesize", 20000) * 1024;
  }
}
