// Stand-in for the platform's ModuleBuilder: sets up a module of a new project: its name and its content root.
package com.intellij.ide.util.projectWizard;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;

public abstract class ModuleBuilder {
  private String myName;
  private String myContentEntryPath;

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public String getContentEntryPath() {
    return myContentEntryPath;
  }

  public void setContentEntryPath(String contentEntryPath) {
    myContentEntryPath = contentEntryPath;
  }

  /** Adds the content root (when one is set) to the module's roots. */
  public void setupModule(Module module) {
    if (module == null || myContentEntryPath == null) return;
    ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
    model.addContentEntry("file://" + myContentEntryPath.replace('\\', '/'));
    model.commit();
  }
}
