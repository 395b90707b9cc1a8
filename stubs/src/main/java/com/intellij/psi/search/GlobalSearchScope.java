// Stand-in for the platform's GlobalSearchScope: a set of files of a project, decided by a test on each file.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.function.Predicate;

/**
 * Scopes here are plain tests on each file; allScope accepts every file, where the platform's
 * holds only project content and libraries.
 */
public abstract class GlobalSearchScope extends SearchScope implements com.intellij.openapi.vfs.VirtualFileFilter {
  public static final GlobalSearchScope EMPTY_SCOPE = of(null, file -> false);
  private final Project myProject;

  protected GlobalSearchScope(Project project) {
    myProject = project;
  }

  protected GlobalSearchScope() {
    this(null);
  }

  public Project getProject() {
    return myProject;
  }

  private static GlobalSearchScope of(Project project, Predicate<VirtualFile> test) {
    return new GlobalSearchScope(project) {
      @Override
      public boolean contains(VirtualFile file) {
        return test.test(file);
      }
    };
  }

  public static GlobalSearchScope allScope(Project project) {
    return of(project, file -> true);
  }

  public static GlobalSearchScope everythingScope(Project project) {
    return allScope(project);
  }

  public static GlobalSearchScope projectScope(Project project) {
    String base = project.getBasePath();
    // Checks only that the path starts with the base path, not the platform's content roots; a
    // project without a base path takes every file.
    return of(project, file -> base == null || file.getPath().startsWith(base));
  }

  public static GlobalSearchScope fileScope(com.intellij.psi.PsiFile psiFile) {
    return fileScope(psiFile.getProject(), psiFile.getVirtualFile());
  }

  public static GlobalSearchScope fileScope(Project project, VirtualFile virtualFile) {
    return of(project, file -> file.equals(virtualFile));
  }

  public GlobalSearchScope intersectWith(GlobalSearchScope scope) {
    return of(myProject, file -> contains(file) && scope.contains(file));
  }

  @Override
  public boolean accept(VirtualFile file) {
    return contains(file);
  }

  public GlobalSearchScope union(GlobalSearchScope scope) {
    return of(myProject, file -> contains(file) || scope.contains(file));
  }

  /** The files the given scope does not hold. */
  public static GlobalSearchScope notScope(GlobalSearchScope scope) {
    return of(scope.getProject(), file -> !scope.contains(file));
  }

  public static GlobalSearchScope filesScope(Project project, java.util.Collection<? extends VirtualFile> files) {
    java.util.Set<VirtualFile> set = java.util.Set.copyOf(files);
    return of(project, set::contains);
  }

  /** The files of the scope that are of one of the given types. */
  public static GlobalSearchScope getScopeRestrictedByFileTypes(GlobalSearchScope scope, com.intellij.openapi.fileTypes.FileType... fileTypes) {
    java.util.List<com.intellij.openapi.fileTypes.FileType> types = java.util.List.of(fileTypes);
    return of(scope.getProject(), file -> scope.contains(file) && types.contains(file.getFileType()));
  }
}
