// Stand-in for the platform's ProjectFileIndexImpl: answers from the modules' content entries (walking up a file's
// folders) and from the libraries that the registered AdditionalLibraryRootsProviders add, with the external file sets
// of the workspace file index (class roots and source roots of one more library).
package com.intellij.openapi.roots.impl;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ContentIterator;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectFileIndexImpl implements ProjectFileIndex {
  private final Project myProject;

  public ProjectFileIndexImpl(Project project) {
    myProject = project;
  }

  /** The nearest content entry holding the file, with its module. */
  private record Place(Module module, ContentEntry entry) {
  }

  private Place findPlace(VirtualFile file) {
    if (file == null) return null;
    for (VirtualFile f = file; f != null; f = f.getParent()) {
      String url = f.getUrl();
      for (Module module : ModuleManager.getInstance(myProject).getModules()) {
        for (ContentEntry entry : ModuleRootManager.getInstance(module).getContentEntries()) {
          if (entry.getUrl().equals(url)) return new Place(module, entry);
        }
      }
    }
    return null;
  }

  private static boolean isUnder(VirtualFile file, String rootUrl) {
    for (VirtualFile f = file; f != null; f = f.getParent()) {
      if (f.getUrl().equals(rootUrl)) return true;
    }
    return false;
  }

  private static boolean isExcludedIn(ContentEntry entry, VirtualFile file) {
    for (String url : entry.getExcludeFolderUrls()) {
      if (isUnder(file, url)) return true;
    }
    return false;
  }

  private SourceFolder findSourceFolder(VirtualFile file) {
    Place place = findPlace(file);
    if (place == null || isExcludedIn(place.entry, file)) return null;
    SourceFolder nearest = null;
    int nearestLength = -1;
    for (SourceFolder folder : place.entry.getSourceFolders()) {
      if (isUnder(file, folder.getUrl()) && folder.getUrl().length() > nearestLength) {
        nearest = folder;
        nearestLength = folder.getUrl().length();
      }
    }
    return nearest;
  }

  @Override
  public boolean isInContent(VirtualFile file) {
    Place place = findPlace(file);
    return place != null && !isExcludedIn(place.entry, file);
  }

  /**
   * Only the exclude folders of the file's content entry count here; the platform's isExcluded is
   * also true for files its file type settings ignore.
   */
  @Override
  public boolean isExcluded(VirtualFile file) {
    Place place = findPlace(file);
    return place != null && isExcludedIn(place.entry, file);
  }

  @Override
  public boolean isInProject(VirtualFile file) {
    return isInContent(file) || isInLibrary(file);
  }

  @Override
  public boolean isInSourceContent(VirtualFile file) {
    return findSourceFolder(file) != null;
  }

  @Override
  public boolean isInTestSourceContent(VirtualFile file) {
    SourceFolder folder = findSourceFolder(file);
    return folder != null && folder.isTestSource();
  }

  @Override
  public Module getModuleForFile(VirtualFile file) {
    Place place = findPlace(file);
    return place == null || isExcludedIn(place.entry, file) ? null : place.module;
  }

  @Override
  public VirtualFile getContentRootForFile(VirtualFile file) {
    Place place = findPlace(file);
    return place == null || isExcludedIn(place.entry, file) ? null : place.entry.getFile();
  }

  @Override
  public VirtualFile getSourceRootForFile(VirtualFile file) {
    SourceFolder folder = findSourceFolder(file);
    if (folder != null) return folder.getFile();
    for (SyntheticLibrary library : libraries()) {
      for (VirtualFile root : library.getSourceRoots()) {
        if (isUnder(file, root.getUrl())) return root;
      }
    }
    return null;
  }

  @Override
  public boolean isInLibrary(VirtualFile file) {
    for (SyntheticLibrary library : libraries()) {
      if (library.contains(file)) return true;
    }
    return false;
  }

  /**
   * Library excluded roots are not checked here or in isInLibrarySource, unlike contains() and
   * unlike the platform, where a file excluded from a library is in no library.
   */
  @Override
  public boolean isInLibraryClasses(VirtualFile file) {
    for (SyntheticLibrary library : libraries()) {
      for (VirtualFile root : library.getBinaryRoots()) {
        if (isUnder(file, root.getUrl())) return true;
      }
    }
    return false;
  }

  @Override
  public boolean isInLibrarySource(VirtualFile file) {
    for (SyntheticLibrary library : libraries()) {
      for (VirtualFile root : library.getSourceRoots()) {
        if (isUnder(file, root.getUrl())) return true;
      }
    }
    return false;
  }

  /** The source and class roots of the project's libraries. */
  public java.util.Set<VirtualFile> getLibraryRoots() {
    java.util.Set<VirtualFile> roots = new java.util.LinkedHashSet<>();
    for (SyntheticLibrary library : libraries()) {
      roots.addAll(library.getSourceRoots());
      roots.addAll(library.getBinaryRoots());
    }
    return roots;
  }

  /** The roots excluded from the project's libraries. */
  public java.util.Set<VirtualFile> getLibraryExcludedRoots() {
    java.util.Set<VirtualFile> roots = new java.util.LinkedHashSet<>();
    for (SyntheticLibrary library : libraries()) roots.addAll(library.getExcludedRoots());
    return roots;
  }

  /**
   * Only provider libraries and the workspace file sets are listed; the module libraries a root
   * model commits are never consulted, unlike the platform, whose library checks also cover module
   * and project libraries.
   */
  private java.util.List<SyntheticLibrary> libraries() {
    java.util.List<SyntheticLibrary> result = new java.util.ArrayList<>();
    for (AdditionalLibraryRootsProvider provider : AdditionalLibraryRootsProvider.EP_NAME.getExtensionList()) {
      result.addAll(provider.getAdditionalProjectLibraries(myProject));
    }
    SyntheticLibrary workspaceLibrary = workspaceLibrary();
    if (workspaceLibrary != null) result.add(workspaceLibrary);
    return result;
  }

  /**
   * The external file sets of the workspace file index as one library: EXTERNAL sets are its class roots,
   * EXTERNAL_SOURCE sets its source roots, the roots excluded from them its excluded roots (none: null).
   */
  private SyntheticLibrary workspaceLibrary() {
    com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndex index =
      com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndex.getInstance(myProject);
    if (index == null) return null;
    java.util.List<VirtualFile> classRoots =
      index.getRoots(java.util.EnumSet.of(com.intellij.workspaceModel.core.fileIndex.WorkspaceFileKind.EXTERNAL));
    java.util.List<VirtualFile> sourceRoots =
      index.getRoots(java.util.EnumSet.of(com.intellij.workspaceModel.core.fileIndex.WorkspaceFileKind.EXTERNAL_SOURCE));
    if (classRoots.isEmpty() && sourceRoots.isEmpty()) return null;
    java.util.Set<VirtualFile> excludedRoots = new java.util.LinkedHashSet<>(index.getExcludedRoots(
      java.util.EnumSet.of(com.intellij.workspaceModel.core.fileIndex.WorkspaceFileKind.EXTERNAL,
                           com.intellij.workspaceModel.core.fileIndex.WorkspaceFileKind.EXTERNAL_SOURCE)));
    return new SyntheticLibrary("workspace model", null) {
      @Override
      public java.util.Collection<VirtualFile> getSourceRoots() {
        return sourceRoots;
      }

      @Override
      public java.util.Collection<VirtualFile> getBinaryRoots() {
        return classRoots;
      }

      @Override
      public java.util.Set<VirtualFile> getExcludedRoots() {
        return excludedRoots;
      }

      @Override
      public boolean equals(Object o) {
        return o == this;
      }

      @Override
      public int hashCode() {
        return System.identityHashCode(this);
      }
    };
  }

  @Override
  public boolean iterateContent(ContentIterator processor) {
    for (Module module : ModuleManager.getInstance(myProject).getModules()) {
      for (ContentEntry entry : ModuleRootManager.getInstance(module).getContentEntries()) {
        VirtualFile root = entry.getFile();
        if (root != null && !iterate(root, entry, processor)) return false;
      }
    }
    return true;
  }

  private static boolean iterate(VirtualFile file, ContentEntry entry, ContentIterator processor) {
    // Only this entry's exclude folders stop the walk; the platform also skips files ignored by
    // its file type settings.
    if (isExcludedIn(entry, file)) return true;
    if (!processor.processFile(file)) return false;
    if (file.isDirectory()) {
      for (VirtualFile child : file.getChildren()) {
        if (!iterate(child, entry, processor)) return false;
      }
    }
    return true;
  }
}
