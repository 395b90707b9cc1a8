// Stand-in for the platform's VfsImplUtil: finds the entries of archive file systems by path, keeping one handler per archive file.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.impl.ArchiveHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class VfsImplUtil {
  private static final Map<String, ArchiveHandler> ourHandlers = new ConcurrentHashMap<>();

  private VfsImplUtil() {
  }

  @NotNull
  public static <T extends ArchiveHandler> T getHandler(@NotNull ArchiveFileSystem fileSystem, @NotNull VirtualFile entryFile,
                                                        @NotNull Function<? super String, ? extends T> producer) {
    String localPath = fileSystem.extractLocalPath(fileSystem.extractRootPath(entryFile.getPath()));
    // Handlers stay here for the whole run and are only reset through clearCaches; the platform
    // drops a handler when its local archive changes or is deleted.
    @SuppressWarnings("unchecked") T handler =
      (T)ourHandlers.computeIfAbsent(fileSystem.getProtocol() + "://" + localPath, key -> producer.apply(localPath));
    return handler;
  }

  /**
   * The entry the path names, when its archive is a local file of the file system's kind and has it.
   */
  @Nullable
  public static VirtualFile findFileByPath(@NotNull ArchiveFileSystem fileSystem, @NotNull String path) {
    String normalized = fileSystem.normalize(path);
    if (normalized == null) return null;
    String rootPath = fileSystem.extractRootPath(normalized);
    String localPath = fileSystem.extractLocalPath(rootPath);
    VirtualFile local = LocalFileSystem.getInstance().findFileByPath(localPath);
    if (local == null || local.isDirectory() || !fileSystem.isCorrectFileType(local)) return null;
    String relativePath = normalized.substring(rootPath.length());
    while (relativePath.startsWith("/")) relativePath = relativePath.substring(1);
    while (relativePath.endsWith("/")) relativePath = relativePath.substring(0, relativePath.length() - 1);
    ArchiveFileSystem.ArchiveEntry entry = fileSystem.new ArchiveEntry(localPath, rootPath, relativePath);
    return entry.isValid() ? entry : null;
  }

  @Nullable
  public static VirtualFile findFileByPathIfCached(@NotNull ArchiveFileSystem fileSystem, @NotNull String path) {
    // The platform returns only entries already loaded into the virtual file system, while this
    // stub looks the entry up as findFileByPath does, reading the archive if needed.
    return findFileByPath(fileSystem, path);
  }

  /** Reads the archive again before looking the entry up. */
  @Nullable
  public static VirtualFile refreshAndFindFileByPath(@NotNull ArchiveFileSystem fileSystem, @NotNull String path) {
    String normalized = fileSystem.normalize(path);
    if (normalized != null) {
      ArchiveHandler handler = ourHandlers.get(fileSystem.getProtocol() + "://" + fileSystem.extractLocalPath(fileSystem.extractRootPath(normalized)));
      if (handler != null) handler.clearCaches();
    }
    return findFileByPath(fileSystem, path);
  }

  /** Makes every archive of the file system be read again. */
  public static void refresh(@NotNull ArchiveFileSystem fileSystem, boolean asynchronous) {
    String prefix = fileSystem.getProtocol() + "://";
    ourHandlers.forEach((key, handler) -> {
      if (key.startsWith(prefix)) handler.clearCaches();
    });
  }
}
