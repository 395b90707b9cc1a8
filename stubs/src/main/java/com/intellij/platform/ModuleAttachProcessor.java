// Stand-in for the platform's ModuleAttachProcessor: the project's primary module (here its only one).
package com.intellij.platform;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;

public final class ModuleAttachProcessor {
  private ModuleAttachProcessor() {
  }

  public static Module getPrimaryModule(Project project) {
    Module[] modules = ModuleManager.getInstance(project).getModules();
    return modules.length == 0 ? null : modules[0];
  }
}
