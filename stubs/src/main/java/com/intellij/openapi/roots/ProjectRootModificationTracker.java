// Stand-in for the platform's ProjectRootModificationTracker: counts the changes of a project's roots; the host sets
// them once when the project opens and never changes them, so the count stays as it is.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;

public final class ProjectRootModificationTracker implements ModificationTracker {
  private static final ProjectRootModificationTracker ourInstance = new ProjectRootModificationTracker();

  public static ProjectRootModificationTracker getInstance(Project project) {
    return ourInstance;
  }

  @Override
  public long getModificationCount() {
    return 0;
  }
}
