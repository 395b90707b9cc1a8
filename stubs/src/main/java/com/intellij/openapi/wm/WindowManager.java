// Stand-in for the platform's WindowManager: the frames of the open projects. The stand-in IDE opens no frames,
// so no project has a status bar.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public final class WindowManager {
  private static final WindowManager INSTANCE = new WindowManager();

  public static WindowManager getInstance() {
    return INSTANCE;
  }

  public StatusBar getStatusBar(Project project) {
    return null;
  }
}
