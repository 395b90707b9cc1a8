// Stand-in for the platform's ModuleUtilCore: the module whose content holds a file or element.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class ModuleUtilCore {
  public static Module findModuleForFile(VirtualFile file, Project project) {
    return file == null ? null : ProjectFileIndex.getInstance(project).getModuleForFile(file);
  }

  public static Module findModuleForPsiElement(PsiElement element) {
    // Only the containing file is used here; the platform also finds the module of a directory
    // element.
    PsiFile file = element.getContainingFile();
    VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
    return virtualFile == null ? null : findModuleForFile(virtualFile, element.getProject());
  }

  public static boolean projectContainsFile(Project project, VirtualFile file, boolean isLibraryElement) {
    ProjectFileIndex index = ProjectFileIndex.getInstance(project);
    return isLibraryElement ? index.isInLibrary(file) : index.isInContent(file);
  }
}
