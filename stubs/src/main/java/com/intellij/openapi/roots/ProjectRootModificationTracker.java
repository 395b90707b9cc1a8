// Stand-in for the platform's ProjectRootModificationTracker: counts the changes of a project's roots, as its root
// manager counts them.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;

public final class ProjectRootModificationTracker implements ModificationTracker {
  private final Project myProject;

  private ProjectRootModificationTracker(Project project) {
    myProject = project;
  }

  public static ProjectRootModificationTracker getInstance(Project project) {
    return new ProjectRootModificationTracker(project);
  }

  @Override
  public long getModificationCount() {
    return ProjectRootManager.getInstance(myProject).getModificationCount();
  }
}
