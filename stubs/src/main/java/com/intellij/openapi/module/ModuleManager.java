// Stand-in for the platform's ModuleManager: a project's modules; here the project folder is one module, named after the project.
package com.intellij.openapi.module;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.module.impl.ModuleImpl;
import com.intellij.openapi.project.Project;

@Service(Service.Level.PROJECT)
public final class ModuleManager {
  private final Module[] myModules;

  public ModuleManager(Project project) {
    myModules = new Module[]{new ModuleImpl(project.getName(), project)};
  }

  public static ModuleManager getInstance(Project project) {
    return project.getService(ModuleManager.class);
  }

  public Module[] getModules() {
    return myModules.clone();
  }

  public Module[] getSortedModules() {
    return getModules();
  }

  public Module findModuleByName(String name) {
    for (Module module : myModules) {
      if (module.getName().equals(name)) return module;
    }
    return null;
  }
}
