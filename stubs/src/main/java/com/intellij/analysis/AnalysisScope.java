// Stand-in for the platform's AnalysisScope: what an inspection run covers (the whole project, a directory or a file).
package com.intellij.analysis;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiUtilCore;

public class AnalysisScope {
  public static final int PROJECT = 1;
  public static final int DIRECTORY = 2;
  public static final int FILE = 3;

  private final Project myProject;
  private final PsiElement myElement;
  private final int myType;

  public AnalysisScope(Project project) {
    myProject = project;
    myElement = null;
    myType = PROJECT;
  }

  public AnalysisScope(PsiDirectory directory) {
    myProject = directory.getProject();
    myElement = directory;
    myType = DIRECTORY;
  }

  public AnalysisScope(PsiFile file) {
    myProject = file.getProject();
    myElement = file;
    myType = FILE;
  }

  public Project getProject() {
    return myProject;
  }

  public int getScopeType() {
    return myType;
  }

  public PsiElement getElement() {
    return myElement;
  }

  public boolean contains(VirtualFile file) {
    return toSearchScope().contains(file);
  }

  public boolean contains(PsiElement element) {
    VirtualFile file = PsiUtilCore.getVirtualFile(element);
    return file != null && contains(file);
  }

  public boolean containsModule(Module module) {
    return myType == PROJECT && module.getProject() == myProject;
  }

  public SearchScope toSearchScope() {
    GlobalSearchScope projectScope = GlobalSearchScope.projectScope(myProject);
    if (myType == PROJECT) return projectScope;
    VirtualFile root = PsiUtilCore.getVirtualFile(myElement);
    String path = root == null ? null : root.getPath();
    return new GlobalSearchScope(myProject) {
      @Override
      public boolean contains(VirtualFile file) {
        if (path == null) return false;
        return myType == FILE ? file.getPath().equals(path) : file.getPath().startsWith(path + "/");
      }
    };
  }
}
