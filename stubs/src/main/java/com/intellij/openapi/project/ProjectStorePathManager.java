// Stand-in for the platform's ProjectStorePathManager: where a project keeps its settings (the ".idea" folder of its
// base folder).
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;

@com.intellij.openapi.components.Service(com.intellij.openapi.components.Service.Level.APP)
public final class ProjectStorePathManager {
  public static ProjectStorePathManager getInstance() {
    return ApplicationManager.getApplication().getService(ProjectStorePathManager.class);
  }

  /** The settings folder of the project whose base folder is given, or null where it has none. */
  public VirtualFile getStoreDirectory(VirtualFile projectBase) {
    return projectBase.findChild(Project.DIRECTORY_STORE_FOLDER);
  }
}
