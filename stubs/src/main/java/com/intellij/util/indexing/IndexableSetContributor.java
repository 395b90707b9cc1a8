// Stand-in for the platform's IndexableSetContributor: gives roots to index beyond the project's content (all projects'
// and one project's).
package com.intellij.util.indexing;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Set;

public abstract class IndexableSetContributor {
  public abstract Set<VirtualFile> getAdditionalRootsToIndex();

  public Set<VirtualFile> getAdditionalProjectRootsToIndex(Project project) {
    return Set.of();
  }
}
