// Stand-in for the platform's LibraryUtil: finds a module's own library by its name.
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;

public final class LibraryUtil {
  private LibraryUtil() {
  }

  public static Library findLibrary(Module module, String name) {
    for (Library library : ModuleRootManager.getInstance(module).getModuleLibraries()) {
      if (name.equals(library.getName())) return library;
    }
    return null;
  }
}
