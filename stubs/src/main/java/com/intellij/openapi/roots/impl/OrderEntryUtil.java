// Stand-in for the platform's OrderEntryUtil (the part the callers use): a module's own libraries.
package com.intellij.openapi.roots.impl;

import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ModuleRootModel;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.libraries.Library;

import java.util.List;

public final class OrderEntryUtil {
  private OrderEntryUtil() {
  }

  public static List<Library> getModuleLibraries(ModuleRootModel model) {
    if (model instanceof ModifiableRootModel modifiable) return List.of(modifiable.getModuleLibraryTable().getLibraries());
    return ModuleRootManager.getInstance(model.getModule()).getModuleLibraries();
  }
}
