/*
 * Base type for translating file paths between the local side and the remote side, plus factories
 * and static helpers that split and rejoin paths. Subclasses supply the two string-mapping methods
 * and getLocalFile; the VirtualFile overload passes the file's URL to the string version. getPath
 * splits on either slash, createFilePath joins the segments back, and urlToPath chains URL
 * stripping, splitting and joining to give one normalized path.
 */
package com.jetbrains.php.util.pathmapper;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpPathMapper {

  /**
   * A project gets the local mapper; a server or a mapping list gets the remote mapper.
   */
  public static PhpPathMapper create(@NotNull Project project) {
    return new PhpLocalPathMapper(project);
  }

  public static PhpPathMapper createDefaultMapper() {
    return new PhpIdenticalPathMapper();
  }

  public static PhpPathMapper create(@NotNull PhpServer server) {
    return new PhpRemotePathMapper(server);
  }

  public static PhpPathMapper create(@NotNull List<PathMappingSettings.PathMapping> mapping) {
    return new PhpRemotePathMapper(mapping);
  }

  /**
   * Returns one shared instance instead of creating a new mapper each time.
   */
  public static PhpPathMapper create() {
    return PhpEmptyPathMapper.EMPTY_PATH_MAPPER;
  }

  @Nullable
  public abstract String getRemoteFilePath(@NotNull String localFileUrl);

  @Nullable
  public final String getRemoteFilePath(@NotNull VirtualFile localFile) {
    return getRemoteFilePath(localFile.getUrl());
  }

  @Nullable
  public abstract String getLocalPath(@NotNull String remoteFileUrlOrPath);

  @Nullable
  public abstract VirtualFile getLocalFile(@NotNull String remoteFileUrlOrPath);

  @NotNull
  public static String createFilePath(final String @NotNull [] localSegmentedPath) {
    return createFilePath(localSegmentedPath, localSegmentedPath.length);
  }

  @NotNull
  public static String createFilePath(final String @NotNull [] localSegmentedPath, final int length) {
    // Only the first length segments are joined; zero or less gives "/".
    if (length > 0) {
      final boolean windowsPath = FileUtil.isWindowsAbsolutePath(localSegmentedPath[0]);
      final String separator = windowsPath ? "\\" : "/";
      // E.g. ["var","www","a.php"] with length 2 gives "var/www", returned as "/var/www".
      final String path = StringUtil.join(localSegmentedPath, 0, length, separator);

      // A Windows path keeps its drive segment first, with backslashes and no leading separator.
      return windowsPath ? path : (separator + path);
    }
    return "/";
  }

  public static String @NotNull [] getPath(@NotNull final String originalPath) {
    final List<String> paths = new ArrayList<>();
    // Both slash kinds separate segments, so "/var//www\\a.php" gives ["var","www","a.php"];
    // leading and repeated separators add no empty segments.
    final StringTokenizer st = new StringTokenizer(originalPath, "/\\");
    while (st.hasMoreTokens()) {
      String segment = st.nextToken();
      if (!segment.isEmpty()) {
        paths.add(segment);
      }
    }
    return ArrayUtilRt.toStringArray(paths);
  }

  /**
   * Both paths are first split into segments, so mixed separators do not affect the comparison.
   */
  public static String @NotNull [] intersectFromEnd(@NotNull String path1, @NotNull String path2, boolean caseSensitive) {
    return PhpStringUtil.intersectFromEnd(getPath(path1), getPath(path2), caseSensitive);
  }

  @NotNull
  public static String urlToPath(@NotNull final String fileUriOrPath) {
    return PhpPathMapper.createFilePath(PhpPathMapper.getPath(VirtualFileManager.extractPath(fileUriOrPath)));
  }
}
