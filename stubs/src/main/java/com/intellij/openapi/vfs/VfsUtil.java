// Stand-in for the platform's VfsUtil: finds and makes files of the local file system.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

public final class VfsUtil {
  private VfsUtil() {
  }

  /** The local file a "file:" URL names, or null. */
  public static VirtualFile findFileByURL(URL url) {
    if (!"file".equals(url.getProtocol())) return null;
    try {
      return LocalFileSystem.getInstance().findFileByNioFile(Path.of(url.toURI()));
    }
    catch (URISyntaxException | IllegalArgumentException e) {
      return null;
    }
  }

  /** The folder at the relative path under the parent, made with the folders above it when missing. */
  public static VirtualFile createDirectoryIfMissing(VirtualFile parent, String relativePath) throws IOException {
    Path directory = Files.createDirectories(Path.of(parent.getPath()).resolve(relativePath));
    return LocalFileSystem.getInstance().refreshAndFindFileByPath(directory.toString().replace('\\', '/'));
  }
}
