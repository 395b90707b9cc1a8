/*
 * A path mapper that knows no path: every look-up gives null.
 */
package com.jetbrains.php.util.pathmapper;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps no path: every look-up finds nothing.
 */
public final class PhpEmptyPathMapper extends PhpPathMapper {
  /**
   * The only instance, since the constructor is private.
   */
  public static final PhpEmptyPathMapper EMPTY_PATH_MAPPER = new PhpEmptyPathMapper();

  private PhpEmptyPathMapper() {
  }

  @Override
  public @Nullable String getRemoteFilePath(@NotNull String localFileUrl) {
    return null;
  }

  @Override
  public @Nullable String getLocalPath(@NotNull String remoteFileUrlOrPath) {
    return null;
  }

  @Override
  public @Nullable VirtualFile getLocalFile(@NotNull String remoteFileUrlOrPath) {
    return null;
  }
}
