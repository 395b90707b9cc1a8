// Stand-in for the platform's UniqueVFilePathBuilder: a path that tells a file apart from others of the same name,
// here its path under the project's folder (the whole path for a file outside it).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class UniqueVFilePathBuilder {
  private static final UniqueVFilePathBuilder INSTANCE = new UniqueVFilePathBuilder();

  public static UniqueVFilePathBuilder getInstance() {
    return INSTANCE;
  }

  public String getUniqueVirtualFilePath(Project project, VirtualFile file) {
    String base = project.getBasePath();
    String path = file.getPath();
    return base != null && path.startsWith(base + "/") ? path.substring(base.length() + 1) : path;
  }
}
