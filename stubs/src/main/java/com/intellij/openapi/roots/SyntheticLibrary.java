// Stand-in for the platform's SyntheticLibrary: a set of library roots that a plug-in adds to a project.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.Set;

public abstract class SyntheticLibrary {
  private final String myComparisonId;

  protected SyntheticLibrary() {
    this(null, null);
  }

  /**
   * The exclusion condition is ignored here; the platform's contains applies it.
   */
  protected SyntheticLibrary(String comparisonId, Object excludeFileCondition) {
    myComparisonId = comparisonId;
  }

  public String getComparisonId() {
    return myComparisonId;
  }

  public abstract Collection<VirtualFile> getSourceRoots();

  public Collection<VirtualFile> getBinaryRoots() {
    return Set.of();
  }

  public Set<VirtualFile> getExcludedRoots() {
    return Set.of();
  }

  /** Whether the file is under one of this library's roots and not under an excluded one. */
  public boolean contains(VirtualFile file) {
    for (VirtualFile excluded : getExcludedRoots()) {
      if (isUnder(file, excluded)) return false;
    }
    for (VirtualFile root : getSourceRoots()) {
      if (isUnder(file, root)) return true;
    }
    for (VirtualFile root : getBinaryRoots()) {
      if (isUnder(file, root)) return true;
    }
    return false;
  }

  private static boolean isUnder(VirtualFile file, VirtualFile root) {
    for (VirtualFile f = file; f != null; f = f.getParent()) {
      if (f.equals(root)) return true;
    }
    return false;
  }

  @Override
  public abstract boolean equals(Object o);

  @Override
  public abstract int hashCode();
}
