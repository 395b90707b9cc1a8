// Stand-in for the platform's ProjectRootManagerEx: the project's root manager (a project service); a roots change is
// made by running an action and then telling the roots listeners.
package com.intellij.openapi.roots.ex;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.RootsChangeRescanningInfo;
import com.intellij.openapi.roots.ProjectRootManager;

@Service(Service.Level.PROJECT)
public class ProjectRootManagerEx extends ProjectRootManager {
  public ProjectRootManagerEx(Project project) {
    super(project);
  }

  public static ProjectRootManagerEx getInstanceEx(Project project) {
    return project.getService(ProjectRootManagerEx.class);
  }

  public void makeRootsChange(Runnable runnable, RootsChangeRescanningInfo info) {
    // The action runs before beforeRootsChange is sent, unlike the platform.
    runnable.run();
    rootsChanged();
  }
}
