// Stand-in for the platform's ProjectUtil: a project's folder.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectUtil {
  private ProjectUtil() {
  }

  /** The project's base folder, or null if it has none or it is gone. */
  public static VirtualFile guessProjectDir(Project project) {
    String basePath = project == null ? null : project.getBasePath();
    return basePath == null ? null : LocalFileSystem.getInstance().findFileByPath(basePath);
  }
}
