/*
 * Recognises phar archive paths and picks a handler for each phar flavour. fileNameEndIndex finds
 * where the archive's own file name ends in a path that may continue into entries inside it.
 * create picks the handler class and compression from the path's suffix.
 */
package com.jetbrains.php.phar;

import com.intellij.execution.wsl.WslPath;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.impl.ArchiveHandler;
import com.intellij.openapi.vfs.impl.ZipHandler;

import org.jetbrains.annotations.NotNull;

public final class PharHandlers {
  public static int fileNameEndIndex(@NotNull String path) {
    path = FileUtil.toSystemIndependentName(path);
    // The loop starts only at p > 0, so a ".phar" at index 0 is never matched. A hit whose suffix
    // fits no rule is skipped and the search resumes after it. For example, in
    // "/a/x.phar.gz/y.php" the ".gz" check succeeds and p + 3 is the index of the following '/'.
    for (int p = path.indexOf(".phar"); p > 0; p = path.indexOf(".phar", p)) {
      p += ".phar".length();
      if (p == path.length() || path.charAt(p) == '/') {
        return p;
      }

      if (fileNameEndsWith(path, p, ".gz")) {
        return p + 3;
      }

      // For "x.phar.tar.gz" the ".tar" check fails because '.' follows it, so control falls
      // through to the longer ".tar.gz" check.
      if (fileNameEndsWith(path, p, ".bz2") ||
          fileNameEndsWith(path, p, ".zip") ||
          fileNameEndsWith(path, p, ".tar")) {
        return p + 4;
      }

      if (fileNameEndsWith(path, p, ".tar.gz")) {
        return p + 7;
      }

      if (fileNameEndsWith(path, p, ".tar.bz2")) {
        return p + 8;
      }
    }

    return -1;
  }

  private static boolean fileNameEndsWith(String path, int p, String ext) {
    int end = p + ext.length();
    // The extension must end the path or be followed by '/', so ".gzip" is not taken for ".gz".
    return path.length() >= end && (path.length() == end || path.charAt(end) == '/') &&
           path.regionMatches(p, ext, 0, ext.length());
  }

  public static @NotNull ArchiveHandler create(@NotNull String path) {
    if (path.endsWith(".phar")) {
      // Uncompressed phars on WSL UNC paths get their own handler, and zip phars use the
      // platform's zip handler.
      if (WslPath.isWslUncPath(path)) {
        return new PharWslHandler(path);
      }
      return new PharHandler(path, PharCompression.NONE);
    }
    if (path.endsWith(".phar.gz")) {
      return new PharHandler(path, PharCompression.GZ);
    }
    if (path.endsWith(".phar.bz2")) {
      return new PharHandler(path, PharCompression.BZ2);
    }
    if (path.endsWith(".phar.tar")) {
      return new TarHandler(path, PharCompression.NONE);
    }
    if (path.endsWith(".phar.tar.gz")) {
      return new TarHandler(path, PharCompression.GZ);
    }
    if (path.endsWith(".phar.tar.bz2")) {
      return new TarHandler(path, PharCompression.BZ2);
    }
    if (path.endsWith(".phar.zip")) {
      return new ZipHandler(path);
    }
    throw new IllegalArgumentException("Unsupported format: " + path);
  }
}
