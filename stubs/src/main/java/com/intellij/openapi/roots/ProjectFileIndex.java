// Stand-in for the platform's ProjectFileIndex: where a file stands in the project: its module, content root, source
// root, and whether it is excluded or in a library root that a plug-in adds.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface ProjectFileIndex extends FileIndex {
  static ProjectFileIndex getInstance(Project project) {
    return ProjectRootManager.getInstance(project).getFileIndex();
  }

  Module getModuleForFile(VirtualFile file);

  VirtualFile getContentRootForFile(VirtualFile file);

  VirtualFile getSourceRootForFile(VirtualFile file);

  boolean isExcluded(VirtualFile file);

  boolean isInProject(VirtualFile file);

  boolean isInLibrary(VirtualFile file);

  boolean isInLibraryClasses(VirtualFile file);

  boolean isInLibrarySource(VirtualFile file);
}
