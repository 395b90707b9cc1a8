// Stand-in for the platform's ProjectRootsUtil: where a file stands among the project's roots.
package com.intellij.ide.projectView.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectRootsUtil {
  private ProjectRootsUtil() {
  }

  /** Whether the file is under one of the project's test source folders. */
  public static boolean isInTestSource(VirtualFile file, Project project) {
    return file != null && ProjectFileIndex.getInstance(project).isInTestSourceContent(file);
  }
}
