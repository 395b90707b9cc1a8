// Stand-in for the platform's VfsUtilCore: questions about where virtual files stand in the file tree.
package com.intellij.openapi.vfs;

import java.util.Set;

public final class VfsUtilCore {
  private VfsUtilCore() {
  }

  /** Whether the file is the ancestor or, unless strict, the file itself. */
  public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
    if (ancestor == null || file == null) return false;
    for (VirtualFile parent = strict ? file.getParent() : file; parent != null; parent = parent.getParent()) {
      if (parent.equals(ancestor)) return true;
    }
    return false;
  }

  /** The file's path below the ancestor, '/'-separated, or null if the file is not under it. */
  public static String getRelativePath(VirtualFile file, VirtualFile ancestor) {
    StringBuilder path = new StringBuilder();
    for (VirtualFile current = file; current != null; current = current.getParent()) {
      if (current.equals(ancestor)) return path.toString();
      path.insert(0, path.length() == 0 ? current.getName() : current.getName() + "/");
    }
    return null;
  }

  /** The file's path below the ancestor with the given separator, or null if the file is not under it. */
  public static String getRelativePath(VirtualFile file, VirtualFile ancestor, char separator) {
    String path = getRelativePath(file, ancestor);
    return path == null || separator == '/' ? path : path.replace('/', separator);
  }

  /** The java.net URL of a VFS URL ("file://..." or "jar://...!/..."), or null when it is not one. */
  public static java.net.URL convertToURL(String vfsUrl) {
    try {
      if (vfsUrl.startsWith("jar://")) return new java.net.URL("jar:file:" + vfsUrl.substring("jar://".length()));
      if (vfsUrl.startsWith("file://")) return java.nio.file.Path.of(vfsUrl.substring("file://".length())).toUri().toURL();
      return new java.net.URL(vfsUrl);
    }
    catch (java.net.MalformedURLException | java.nio.file.InvalidPathException e) {
      return null;
    }
  }

  /** The "file://" URL of a local path. */
  public static String pathToUrl(String path) {
    return "file://" + com.intellij.openapi.util.io.FileUtil.toSystemIndependentName(path);
  }

  /** The file's text in its charset. */
  public static java.io.File virtualToIoFile(VirtualFile file) {
    return new java.io.File(file.getPath());
  }

  /** The path of a file URL (the URL without its "protocol://" part). */
  public static String urlToPath(String url) {
    if (url == null) return "";
    int separator = url.indexOf("://");
    return separator >= 0 ? url.substring(separator + 3) : url;
  }

  public static String loadText(VirtualFile file) throws java.io.IOException {
    return file.loadText().toString();
  }

  /** Whether the file is at the path (compared as '/'-separated paths, case by the file system's case rules). */
  public static boolean pathEqualsTo(VirtualFile file, String path) {
    if (file == null || path == null) return false;
    return com.intellij.openapi.util.io.FileUtil.pathsEqual(file.getPath(), com.intellij.openapi.util.io.FileUtil.toSystemIndependentName(path));
  }

  /** Whether the path is the ancestor path or under it ('/'-separated paths). */
  public static boolean isEqualOrAncestor(String ancestorPath, String path) {
    String ancestor = ancestorPath.endsWith("/") ? ancestorPath.substring(0, ancestorPath.length() - 1) : ancestorPath;
    return path.equals(ancestor) || path.startsWith(ancestor + "/") || ancestor.isEmpty();
  }

  /** Whether the file or one of its ancestors is one of the roots. */
  public static boolean isUnder(VirtualFile file, Set<? extends VirtualFile> roots) {
    if (roots == null || roots.isEmpty()) return false;
    for (VirtualFile parent = file; parent != null; parent = parent.getParent()) {
      if (roots.contains(parent)) return true;
    }
    return false;
  }
  /** Whether the path (a path or URL) is one of the roots or under one of them. */
  public static boolean isUnder(String url, java.util.Collection<String> roots) {
    for (String root : roots) {
      if (root != null && isEqualOrAncestor(root, url)) return true;
    }
    return false;
  }

  /** The nearest ancestor directory of the file (the file itself included) with the given name, or null. */
  public static VirtualFile findContainingDirectory(VirtualFile file, String name) {
    for (VirtualFile parent = file; parent != null; parent = parent.getParent()) {
      if (parent.isDirectory() && name.equals(parent.getName())) return parent;
    }
    return null;
  }

  /**
   * Hands the root and every file under it (a directory before its children) to the iterator; a directory the filter
   * (when given) rejects is skipped with all it holds. Returns false when the iterator stopped the walk.
   */
  public static boolean iterateChildrenRecursively(VirtualFile root, VirtualFileFilter filter,
                                                   com.intellij.openapi.roots.ContentIterator iterator) {
    if (filter != null && !filter.accept(root)) return true;
    if (!iterator.processFile(root)) return false;
    if (root.isDirectory()) {
      VirtualFile[] children = root.getChildren();
      if (children != null) {
        for (VirtualFile child : children) {
          if (!iterateChildrenRecursively(child, filter, iterator)) return false;
        }
      }
    }
    return true;
  }

  /**
   * Walks the file and everything under it depth-first with the visitor (a directory before its children, then
   * afterChildrenVisited). Returns the result of the walk: CONTINUE, or the skipTo result that reached no ancestor.
   */
  public static VirtualFileVisitor.Result visitChildrenRecursively(VirtualFile file, VirtualFileVisitor<?> visitor) {
    boolean visit = visitor.allowVisitFile(file);
    VirtualFileVisitor.Result result = visit ? visitor.visitFileEx(file) : VirtualFileVisitor.CONTINUE;
    if (result.skipToParent != null) return result.skipToParent == file ? VirtualFileVisitor.CONTINUE : result;
    // A followed link that points back to an ancestor is walked again and again here; the platform
    // skips such recursive links.
    if (!result.skipChildren && file.isDirectory() && visitor.allowVisitChildren(file)
        && (visitor.followSymlinks() || !file.isInLocalFileSystem() || !java.nio.file.Files.isSymbolicLink(file.toNioPath()))) {
      Iterable<VirtualFile> children = visitor.getChildrenIterable(file);
      if (children == null) {
        VirtualFile[] all = file.getChildren();
        children = all == null ? java.util.List.of() : java.util.Arrays.asList(all);
      }
      visitor.enter();
      try {
        for (VirtualFile child : children) {
          VirtualFileVisitor.Result childResult = visitChildrenRecursively(child, visitor);
          if (childResult.skipToParent != null) {
            if (childResult.skipToParent == file) break;
            return childResult;
          }
        }
      }
      finally {
        visitor.leave();
      }
    }
    if (visit) visitor.afterChildrenVisited(file);
    return VirtualFileVisitor.CONTINUE;
  }
}
