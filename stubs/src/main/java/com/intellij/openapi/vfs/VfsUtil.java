// Stand-in for the platform's VfsUtil: finds, makes and writes files of the local file system.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

public final class VfsUtil {
  private VfsUtil() {
  }

  /** The archive holding the file, for a file inside an archive (its local file); else the file itself. */
  public static VirtualFile getLocalFile(VirtualFile file) {
    if (file != null && file.getFileSystem() instanceof com.intellij.openapi.vfs.newvfs.ArchiveFileSystem archives) {
      VirtualFile local = archives.getLocalByEntry(file);
      if (local != null) return local;
    }
    return file;
  }

  /** The file reached from base by the names in turn ("." stays, ".." goes up, a name may hold several separated by '/'), or null. */
  public static VirtualFile findRelativeFile(VirtualFile base, String... path) {
    VirtualFile file = base;
    for (String part : path) {
      for (String name : part.split("/")) {
        if (file == null) return null;
        if (name.isEmpty() || name.equals(".")) continue;
        file = name.equals("..") ? file.getParent() : file.findChild(name);
      }
    }
    return file;
  }

  /** The file the path names: an absolute path as it is, a relative one from base; null when there is none. */
  public static VirtualFile findRelativeFile(String path, VirtualFile base) {
    if (new java.io.File(path).isAbsolute()) return LocalFileSystem.getInstance().findFileByPath(path);
    return findRelativeFile(base, path);
  }

  /** The deepest folder (or file) that all the files are under, or null when they share none. */
  public static VirtualFile getCommonAncestor(java.util.Collection<? extends VirtualFile> files) {
    VirtualFile common = null;
    for (VirtualFile file : files) {
      if (common == null) {
        common = file;
        continue;
      }
      while (common != null && !VfsUtilCore.isAncestor(common, file, false)) common = common.getParent();
      if (common == null) return null;
    }
    return common;
  }

  /** The local file at the path, or null; the local file system reads the disk, so there is nothing to refresh. */
  public static VirtualFile findFile(Path file, boolean refreshIfNeeded) {
    return LocalFileSystem.getInstance().findFileByNioFile(file);
  }

  /** The folder's children the filter accepts. */
  public static java.util.List<VirtualFile> getChildren(VirtualFile dir, VirtualFileFilter filter) {
    java.util.List<VirtualFile> result = new java.util.ArrayList<>();
    VirtualFile[] children = dir.getChildren();
    if (children != null) {
      for (VirtualFile child : children) {
        if (filter.accept(child)) result.add(child);
      }
    }
    return result;
  }

  /** The local file system reads the disk on each look-up, so the files are up to date already. */
  public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, VirtualFile... files) {
  }

  /** Writes the text to the local file, in UTF-8. */
  public static void saveText(VirtualFile file, String text) throws IOException {
    // Only local files can be written here, since toNioPath throws for any other, while the
    // platform writes through any file system.
    Files.writeString(file.toNioPath(), text);
    LocalFileSystem.getInstance().fireContentsChanged(file);
  }

  /** The local file a "file:" URL names, or null. */
  /** The address as a URI, null when it is not one. */
  public static java.net.URI toUri(String uri) {
    try {
      return new java.net.URI(uri);
    }
    catch (java.net.URISyntaxException e) {
      return null;
    }
  }

  public static VirtualFile findFileByURL(URL url) {
    // Any protocol but "file" gives null here, while the platform also finds files by jar URLs.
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

  /** The local file at the path, or null (the local file system reads the disk, so there is nothing to refresh). */
  public static VirtualFile findFileByIoFile(java.io.File file, boolean refreshIfNeeded) {
    return LocalFileSystem.getInstance().findFileByIoFile(file);
  }

  /** The folder at the path, made with the folders above it when missing. */
  public static VirtualFile createDirectories(String directoryPath) throws IOException {
    Path directory = Files.createDirectories(Path.of(directoryPath));
    return LocalFileSystem.getInstance().refreshAndFindFileByPath(directory.toString().replace('\\', '/'));
  }
}
