// Stand-in for the platform's FileIndexFacade: the project file index's answers behind one facade.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class FileIndexFacade {
  private final ProjectFileIndex myIndex;

  private FileIndexFacade(ProjectFileIndex index) {
    myIndex = index;
  }

  /**
   * A new facade per call here; the platform returns one project service.
   */
  public static FileIndexFacade getInstance(Project project) {
    return new FileIndexFacade(ProjectFileIndex.getInstance(project));
  }

  public boolean isInContent(VirtualFile file) {
    return myIndex.isInContent(file);
  }

  public boolean isInLibrary(VirtualFile file) {
    return myIndex.isInLibrary(file);
  }

  public boolean isInLibraryClasses(VirtualFile file) {
    return myIndex.isInLibraryClasses(file);
  }

  public boolean isInLibrarySource(VirtualFile file) {
    return myIndex.isInLibrarySource(file);
  }

}
