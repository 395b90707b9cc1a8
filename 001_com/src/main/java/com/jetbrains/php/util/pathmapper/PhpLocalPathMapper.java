/*
 * Maps a project's local paths to their canonical file-system paths, which serve as the remote
 * paths, and maps them back. One map caches local path to remote path: getRemoteFilePath fills it
 * forward, and getLocalPath scans its values backwards, then falls back to same-named files in the
 * project index. getLocalFile resolves the mapped path on the local file system, then on the phar
 * file system. Both mapping methods are synchronized because they share the plain HashMap.
 */
package com.jetbrains.php.util.pathmapper;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.PathUtil;
import com.jetbrains.php.phar.PharFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLocalPathMapper extends PhpPathMapper {
  private static final Logger LOG = Logger.getInstance(PhpLocalPathMapper.class);

  /**
   * The check count++ > 100 lets 101 candidates through before breaking.
   */
  private static final int MAX_RESOLVE_ATTEMPTS = 100;

  private final Project myProject;
  /**
   * Keys are local paths and values remote paths; a path that could not be resolved maps to
   * itself.
   */
  private final Map<String, String> myCache = new HashMap<>();

  public PhpLocalPathMapper(@NotNull Project project) {
    myProject = project;
  }

  @Override
  @NotNull
  public synchronized String getRemoteFilePath(@NotNull final String localFileUrl) {
    final String localFilePath = VirtualFileManager.extractPath(localFileUrl);

    final String remoteFilePath = myCache.get(localFilePath);
    if (remoteFilePath != null) {
      return remoteFilePath;
    }

    try {
      // getCanonicalPath resolves symbolic links and "." or ".." against the real file system.
      final String canonicalPath = new File(localFilePath).getCanonicalPath();
      myCache.put(localFilePath, canonicalPath);
      return canonicalPath;
    }
    catch (IOException e) {
      LOG.warn(e);

      // Caching the unresolved path stops later calls from retrying the failed lookup.
      myCache.put(localFilePath, localFilePath);
      return localFilePath;
    }
  }

  @Override
  @NotNull
  public synchronized String getLocalPath(@NotNull String remoteFileUrlOrPath) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Cache size: " + myCache.size());
    }

    remoteFileUrlOrPath = VirtualFileManager.extractPath(remoteFileUrlOrPath);

    // Normalizes the path as text only, without touching the file system, so it can be compared
    // with cached values.
    final String remoteCanonicalFilePath = FileUtil.toCanonicalPath(remoteFileUrlOrPath);

    // Linear scan that ignores case and returns the first matching key, so its cost grows with the
    // cache.
    for (Map.Entry<String, String> entry : myCache.entrySet()) {
      if (remoteCanonicalFilePath.equalsIgnoreCase(entry.getValue())) {
        return entry.getKey();
      }
    }

    final String fileName = PathUtil.getFileName(remoteFileUrlOrPath);
    if (!fileName.isEmpty()) {
      // The index query runs in a non-blocking read action but waits here for its result.
      final Collection<VirtualFile> virtualFiles = ReadAction.nonBlocking(() -> {
        return FilenameIndex.getVirtualFilesByName(fileName, GlobalSearchScope.allScope(myProject));
      }).executeSynchronously();

      int count = 0;

      for (VirtualFile virtualFile : virtualFiles) {
        if (count++ > MAX_RESOLVE_ATTEMPTS) {
          break;
        }

        try {
          final String filePath = virtualFile.getPath();
          final String canonicalFilePath = new File(filePath).getCanonicalPath();
          // The candidate's real path is normalized the same way as the remote path before the
          // case-insensitive compare.
          if (remoteCanonicalFilePath.equalsIgnoreCase(FileUtil.toCanonicalPath(canonicalFilePath))) {
            final String canonicalPath = FileUtil.toCanonicalPath(filePath);
            // Stored in the same direction as getRemoteFilePath, so the reverse scan above finds
            // it next time.
            myCache.put(canonicalPath, remoteCanonicalFilePath);
            return canonicalPath;
          }
        }
        catch (IOException e) {
          LOG.warn(e);
        }
      }
    }

    // With no match, the path maps to itself and is cached that way.
    myCache.put(remoteFileUrlOrPath, remoteFileUrlOrPath);
    return remoteFileUrlOrPath;
  }

  @Override
  @Nullable
  public VirtualFile getLocalFile(@NotNull String remoteFileUrlOrPath) {
    final String localFilePath = getLocalPath(remoteFileUrlOrPath);
    final VirtualFile file = LocalFileSystem.getInstance().findFileByPath(localFilePath);
    if (file == null) {
      // Falls back to the phar file system when the local file system has no file at that path.
      return PharFileSystem.getInstance().findFileByPath(localFilePath);
    }
    return file;
  }
}
