// Stand-in for the platform's ModuleRootEvent: the project whose roots changed.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;

import java.util.EventObject;

public class ModuleRootEvent extends EventObject {
  public ModuleRootEvent(Project project) {
    super(project);
  }

  public Project getProject() {
    return (Project)getSource();
  }
}
