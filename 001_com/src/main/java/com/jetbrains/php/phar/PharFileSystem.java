/*
 * Virtual file system for the "phar" protocol, exposing the files inside PHAR archives as virtual
 * files. A path is split into the archive part and the entry part at the index given by
 * PharHandlers.fileNameEndIndex. The archive root path is the local file path itself, with
 * trailing slashes trimmed when mapping back. Lookup and refresh are delegated to VfsImplUtil, and
 * contents come from handlers built by PharHandlers.create.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.impl.ArchiveHandler;
import com.intellij.openapi.vfs.newvfs.ArchiveFileSystem;
import com.intellij.openapi.vfs.newvfs.VfsImplUtil;
import com.intellij.util.UriUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PharFileSystem extends ArchiveFileSystem {

  public static final String PHAR_PREFIX = "phar://";
  public static final String PHAR_PROTOCOL = "phar";
  public static final String PHAR_EXTENSION = ".phar";

  /**
   * The cast throws ClassCastException if the "phar" protocol is registered to a different file
   * system type.
   */
  public static PharFileSystem getInstance() {
    return (PharFileSystem)VirtualFileManager.getInstance().getFileSystem(PHAR_PROTOCOL);
  }

  @Override
  public @NotNull String getProtocol() {
    return PHAR_PROTOCOL;
  }

  @Override
  protected @Nullable String normalize(@NotNull String path) {
    // Only the archive part is normalized and the entry part is kept as is; a path with no split
    // point above zero is rejected with null.
    final int sep = PharHandlers.fileNameEndIndex(path);
    return sep > 0 ? FileUtil.normalize(path.substring(0, sep)) + path.substring(sep) : null;
  }

  @Override
  protected @NotNull String extractRootPath(@NotNull String normalizedPath) {
    final int sep = PharHandlers.fileNameEndIndex(normalizedPath);
    // Returns an empty root when no archive end can be found in the path.
    return sep > 0 ? normalizedPath.substring(0, sep) : "";
  }

  @Override
  protected @NotNull String extractLocalPath(@NotNull String rootPath) {
    return UriUtil.trimTrailingSlashes(rootPath);
  }

  @Override
  protected @NotNull String composeRootPath(@NotNull String localPath) {
    return localPath;
  }

  @Override
  protected @NotNull ArchiveHandler getHandler(@NotNull VirtualFile entryFile) {
    return VfsImplUtil.getHandler(this, entryFile, PharHandlers::create);
  }

  @Override
  public VirtualFile findFileByPath(@NotNull String path) {
    return VfsImplUtil.findFileByPath(this, path);
  }

  @Override
  public VirtualFile findFileByPathIfCached(@NotNull String path) {
    return VfsImplUtil.findFileByPathIfCached(this, path);
  }

  @Override
  public VirtualFile refreshAndFindFileByPath(@NotNull String path) {
    return VfsImplUtil.refreshAndFindFileByPath(this, path);
  }

  @Override
  public void refresh(boolean asynchronous) {
    VfsImplUtil.refresh(this, asynchronous);
  }

  @Override
  protected boolean isCorrectFileType(@NotNull VirtualFile local) {
    // Uses contains, not endsWith, so a name such as "lib.phar.gz" also counts as an archive.
    return local.getName().contains(PHAR_EXTENSION);
  }
}
