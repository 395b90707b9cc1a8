// Stand-in for the platform's ProjectRootManagerBridge (the project root manager over the workspace model): this
// host's project root manager is ProjectRootManagerEx itself, so no bridge is ever made; isFiringEvent tells
// whether a roots-changed event is being sent.
package com.intellij.workspaceModel.ide.impl.legacyBridge.project;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;

public class ProjectRootManagerBridge extends ProjectRootManagerEx {
  private boolean myFiringEvent;

  public ProjectRootManagerBridge(Project project) {
    super(project);
  }

  public boolean isFiringEvent() {
    return myFiringEvent;
  }

  protected void setFiringEvent(boolean firingEvent) {
    myFiringEvent = firingEvent;
  }
}
