// Stand-in for the platform's ModuleImpl: the project's module, named after the project.
package com.intellij.openapi.module.impl;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

/**
 * Disposed here only when its project is, while the platform disposes a removed module on its own.
 */
public final class ModuleImpl implements Module {
  private final String myName;
  private final Project myProject;

  public ModuleImpl(String name, Project project) {
    myName = name;
    myProject = project;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public boolean isDisposed() {
    return myProject.isDisposed();
  }

  @Override
  public String toString() {
    return "Module: '" + myName + "'";
  }
}
