package com.jetbrains.php.util.pathmapper;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps each path to itself: the files run where they are edited.
 */
public class PhpIdenticalPathMapper extends PhpPathMapper {
  @Override
  public @NotNull String getRemoteFilePath(@NotNull String localFileUrl) {
    return VirtualFileManager.extractPath(localFileUrl);
  }

  @Override
  public @NotNull String getLocalPath(@NotNull String remoteFileUrlOrPath) {
    return VirtualFileManager.extractPath(remoteFileUrlOrPath);
  }

  @Override
  public @Nullable VirtualFile getLocalFile(@NotNull String remoteFileUrlOrPath) {
    // Null when no file exists at that path on the local file system.
    return LocalFileSystem.getInstance().findFileByPath(getLocalPath(remoteFileUrlOrPath));
  }
}
