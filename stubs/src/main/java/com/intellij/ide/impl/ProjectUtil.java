// Stand-in for the platform's ide.impl.ProjectUtil: the project of the active window and bringing a project's window
// to the front; the stand-in IDE opens no project windows, so there is no active project and nothing to focus.
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;

public final class ProjectUtil {
  private ProjectUtil() {
  }

  public static Project getActiveProject() {
    return null;
  }

  public static void focusProjectWindow(Project project, boolean stealFocusIfAppInactive) {
  }
}
