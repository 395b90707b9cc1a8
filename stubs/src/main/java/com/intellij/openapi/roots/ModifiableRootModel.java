// Stand-in for the platform's ModifiableRootModel: a copy of a module's content entries that is edited and then
// committed back to the module (or disposed).
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public final class ModifiableRootModel implements ModuleRootModel {
  private final ModuleRootManager myManager;
  private final List<ContentEntry> myEntries = new ArrayList<>();
  private boolean myDisposed;

  private final List<com.intellij.openapi.roots.libraries.Library> myLibraries = new ArrayList<>();
  private final ModuleLibraryTable myLibraryTable = new ModuleLibraryTable(myLibraries);
  private final List<com.intellij.openapi.roots.libraries.Library> myCommittedLibraries;

  ModifiableRootModel(ModuleRootManager manager, ContentEntry[] entries, List<com.intellij.openapi.roots.libraries.Library> libraries) {
    myManager = manager;
    for (ContentEntry entry : entries) myEntries.add(entry.copy());
    myLibraries.addAll(libraries);
    myCommittedLibraries = List.copyOf(libraries);
  }

  /** The module's own libraries as this model will commit them. */
  public com.intellij.openapi.roots.libraries.LibraryTable getModuleLibraryTable() {
    return myLibraryTable;
  }

  @Override
  public Module getModule() {
    return myManager.getModule();
  }

  @Override
  public ContentEntry[] getContentEntries() {
    return myEntries.toArray(new ContentEntry[0]);
  }

  public ContentEntry addContentEntry(VirtualFile root) {
    return addContentEntry(root.getUrl());
  }

  public ContentEntry addContentEntry(String url) {
    ContentEntry entry = new ContentEntry(url);
    myEntries.add(entry);
    return entry;
  }

  public void removeContentEntry(ContentEntry entry) {
    myEntries.remove(entry);
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  /**
   * Does not check for write access, unlike the platform, which requires a write action to commit
   * a root model.
   */
  public void commit() {
    if (myDisposed) throw new IllegalStateException("The model is disposed");
    if (!myLibraries.equals(myCommittedLibraries)) myManager.setModuleLibraries(myLibraries);
    myManager.setContentEntries(myEntries);
    myDisposed = true;
  }

  public void dispose() {
    myDisposed = true;
  }
}
