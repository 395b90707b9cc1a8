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

  /** Whether the file or one of its ancestors is one of the roots. */
  public static boolean isUnder(VirtualFile file, Set<VirtualFile> roots) {
    if (roots == null || roots.isEmpty()) return false;
    for (VirtualFile parent = file; parent != null; parent = parent.getParent()) {
      if (roots.contains(parent)) return true;
    }
    return false;
  }
}
