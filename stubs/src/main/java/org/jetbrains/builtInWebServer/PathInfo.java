// Stand-in for the platform's PathInfo: the project file a built-in web server request names and the folder it lies under.
package org.jetbrains.builtInWebServer;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public final class PathInfo {
  private final VirtualFile file;
  private final VirtualFile root;

  public PathInfo(@NotNull VirtualFile file, @NotNull VirtualFile root) {
    this.file = file;
    this.root = root;
  }

  public @NotNull VirtualFile getFile() {
    return file;
  }

  /** The folder the request's path is taken from (the project's folder). */
  public @NotNull VirtualFile getRoot() {
    return root;
  }

  public @NotNull FileType getFileType() {
    return file.getFileType();
  }
}
