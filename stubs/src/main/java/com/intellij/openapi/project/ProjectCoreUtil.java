// Stand-in for the platform's ProjectCoreUtil: tells the files that hold a project's own settings.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public final class ProjectCoreUtil {
  public static final String DIRECTORY_BASED_PROJECT_DIR = ".idea";

  private ProjectCoreUtil() {
  }

  /** A file in a project's ".idea" folder, or a project (.ipr) or workspace (.iws) file. */
  public static boolean isProjectOrWorkspaceFile(@NotNull VirtualFile file) {
    String name = file.getName();
    if (name.endsWith(".ipr") || name.endsWith(".iws")) return true;
    for (VirtualFile parent = file.getParent(); parent != null; parent = parent.getParent()) {
      if (DIRECTORY_BASED_PROJECT_DIR.equals(parent.getName())) return true;
    }
    return false;
  }
}
