// Stand-in for the platform's ModuleRootManager: a module's content entries (at first one, the project folder, with no
// source folders), changed through a modifiable model; a commit tells the roots listeners.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ModuleRootManager implements ModuleRootModel {
  private static final Map<Module, ModuleRootManager> ourManagers = new WeakHashMap<>();

  private final Module myModule;
  private volatile List<ContentEntry> myEntries;
  private volatile List<com.intellij.openapi.roots.libraries.Library> myLibraries = List.of();

  private ModuleRootManager(Module module) {
    myModule = module;
    String basePath = module.getProject().getBasePath();
    myEntries = basePath == null ? List.of() : List.of(new ContentEntry("file://" + basePath.replace('\\', '/')));
  }

  public static ModuleRootManager getInstance(Module module) {
    synchronized (ourManagers) {
      return ourManagers.computeIfAbsent(module, ModuleRootManager::new);
    }
  }

  @Override
  public Module getModule() {
    return myModule;
  }

  @Override
  public ContentEntry[] getContentEntries() {
    return myEntries.toArray(new ContentEntry[0]);
  }

  public ModifiableRootModel getModifiableModel() {
    return new ModifiableRootModel(this, getContentEntries(), myLibraries);
  }

  /** The module's own libraries (none unless a model committed some). */
  public List<com.intellij.openapi.roots.libraries.Library> getModuleLibraries() {
    return myLibraries;
  }

  void setModuleLibraries(List<com.intellij.openapi.roots.libraries.Library> libraries) {
    myLibraries = List.copyOf(libraries);
  }

  public ProjectFileIndex getFileIndex() {
    // Answers for the whole project here, unlike the platform, whose module file index answers
    // only for this module.
    return ProjectFileIndex.getInstance(myModule.getProject());
  }

  void setContentEntries(List<ContentEntry> entries) {
    myEntries = List.copyOf(new ArrayList<>(entries));
    Project project = myModule.getProject();
    ProjectRootManager.getInstance(project).rootsChanged();
  }
}
