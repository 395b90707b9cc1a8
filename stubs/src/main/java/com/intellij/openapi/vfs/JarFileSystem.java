// Stand-in for the platform's JarFileSystem: the entries of .jar and .zip archives on the local disk, at paths
// "<archive path>!/<entry path>" (URLs "jar://..."), read through ZipHandler.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.impl.ArchiveHandler;
import com.intellij.openapi.vfs.impl.ZipHandler;
import com.intellij.openapi.vfs.newvfs.ArchiveFileSystem;
import com.intellij.openapi.vfs.newvfs.VfsImplUtil;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JarFileSystem extends ArchiveFileSystem {
  public static final String PROTOCOL = "jar";
  public static final String PROTOCOL_PREFIX = "jar://";
  public static final String JAR_SEPARATOR = "!/";

  private static final JarFileSystem INSTANCE = new JarFileSystem();

  /** The registered jar file system (com.intellij.virtualFileSystem with protocol "jar"), else a shared one. */
  public static JarFileSystem getInstance() {
    VirtualFileSystem registered = VirtualFileManager.getInstance().getFileSystem(PROTOCOL);
    return registered instanceof JarFileSystem jar ? jar : INSTANCE;
  }

  @Override
  public @NotNull String getProtocol() {
    return PROTOCOL;
  }

  @Override
  protected @Nullable String normalize(@NotNull String path) {
    int separator = path.indexOf(JAR_SEPARATOR);
    return separator > 0 ? FileUtil.normalize(path.substring(0, separator)) + path.substring(separator) : null;
  }

  @Override
  protected @NotNull String extractRootPath(@NotNull String normalizedPath) {
    int separator = normalizedPath.indexOf(JAR_SEPARATOR);
    return separator > 0 ? normalizedPath.substring(0, separator + JAR_SEPARATOR.length()) : "";
  }

  @Override
  protected @NotNull String extractLocalPath(@NotNull String rootPath) {
    return rootPath.endsWith(JAR_SEPARATOR) ? rootPath.substring(0, rootPath.length() - JAR_SEPARATOR.length()) : rootPath;
  }

  @Override
  protected @NotNull String composeRootPath(@NotNull String localPath) {
    return localPath + JAR_SEPARATOR;
  }

  @Override
  protected @NotNull ArchiveHandler getHandler(@NotNull VirtualFile entryFile) {
    return VfsImplUtil.getHandler(this, entryFile, ZipHandler::new);
  }

  @Override
  protected boolean isCorrectFileType(@NotNull VirtualFile local) {
    String name = local.getName().toLowerCase(Locale.ROOT);
    return name.endsWith(".jar") || name.endsWith(".zip");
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

  /** The root of the archive that is this local file, or null. */
  public @Nullable VirtualFile getJarRootForLocalFile(@NotNull VirtualFile file) {
    return getRootByLocal(file);
  }

  /** The local archive file an entry is in, or null. */
  public @Nullable VirtualFile getVirtualFileForJar(@Nullable VirtualFile entry) {
    return entry == null ? null : getLocalByEntry(entry);
  }
}
