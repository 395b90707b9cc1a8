// Stand-in for the platform's WindowManager: the frames of the open projects. The stand-in IDE opens a project without
// a frame, so it has no status bar, until an editor of it is opened (a host command works in one): then the project's
// frame has a status bar that shows its text nowhere.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public final class WindowManager {
  private static final WindowManager INSTANCE = new WindowManager();

  public static WindowManager getInstance() {
    return INSTANCE;
  }

  private final java.util.Set<Project> myFramed = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

  /** The host opened an editor of the project, so the project is shown in a frame. */
  public void frameOpened(Project project) {
    myFramed.add(project);
  }

  public StatusBar getStatusBar(Project project) {
    // New each call; the platform's frames keep one.
    return myFramed.contains(project) ? new StatusBar() {} : null;
  }
}
