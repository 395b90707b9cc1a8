// Stand-in for the platform's ProjectRootsUtil: where a file stands among the project's roots.
package com.intellij.ide.projectView.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectRootsUtil {
  private ProjectRootsUtil() {
  }

  /** The source folder (of the module the folder is in) that is the folder, or null. */
  public static com.intellij.openapi.roots.SourceFolder getModuleSourceRoot(VirtualFile root, Project project) {
    com.intellij.openapi.module.Module module = ProjectFileIndex.getInstance(project).getModuleForFile(root);
    if (module == null) return null;
    for (com.intellij.openapi.roots.ContentEntry entry : com.intellij.openapi.roots.ModuleRootManager.getInstance(module).getContentEntries()) {
      for (com.intellij.openapi.roots.SourceFolder folder : entry.getSourceFolders()) {
        if (root.equals(folder.getFile())) return folder;
      }
    }
    return null;
  }

  /** Whether the directory is a source root of the project. */
  public static boolean isSourceRoot(com.intellij.psi.PsiDirectory directory) {
    VirtualFile file = directory.getVirtualFile();
    return file.equals(ProjectFileIndex.getInstance(directory.getProject()).getSourceRootForFile(file));
  }

  /** Whether the file is under one of the project's test source folders. */
  public static boolean isInTestSource(VirtualFile file, Project project) {
    return file != null && ProjectFileIndex.getInstance(project).isInTestSourceContent(file);
  }
}
