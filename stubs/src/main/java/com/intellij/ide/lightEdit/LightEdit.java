// Stand-in for the platform's LightEdit: the light-edit mode that opens single files without a project. The host
// has no such mode, so no project belongs to it.
package com.intellij.ide.lightEdit;

import com.intellij.openapi.project.Project;

public final class LightEdit {
  private LightEdit() {
  }

  public static boolean owns(Project project) {
    return false;
  }
}
