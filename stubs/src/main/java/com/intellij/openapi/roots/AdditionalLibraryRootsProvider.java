// Stand-in for the platform's AdditionalLibraryRootsProvider: an extension that adds library roots to a project
// (registered under com.intellij.additionalLibraryRootsProvider; the file index asks them).
package com.intellij.openapi.roots;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AdditionalLibraryRootsProvider {
  public static final ExtensionPointName<AdditionalLibraryRootsProvider> EP_NAME =
    ExtensionPointName.create("com.intellij.additionalLibraryRootsProvider");

  public Collection<SyntheticLibrary> getAdditionalProjectLibraries(Project project) {
    return List.of();
  }

  public Collection<VirtualFile> getRootsToWatch(Project project) {
    List<VirtualFile> roots = new ArrayList<>();
    for (SyntheticLibrary library : getAdditionalProjectLibraries(project)) roots.addAll(library.getSourceRoots());
    return roots;
  }
}
