// Stand-in for the platform's GlobalSearchScopesCore: the scope of the files in a folder.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public final class GlobalSearchScopesCore {
  private GlobalSearchScopesCore() {
  }

  /** The files in the folder, and with withSubdirectories those in its subfolders at any depth too. */
  public static @NotNull GlobalSearchScope directoryScope(@NotNull Project project, @NotNull VirtualFile directory, boolean withSubdirectories) {
    return new GlobalSearchScope(project) {
      @Override
      public boolean contains(VirtualFile file) {
        return withSubdirectories ? VfsUtilCore.isAncestor(directory, file, true) : directory.equals(file.getParent());
      }
    };
  }

  /** The files in the directory (and in its subdirectories, with withSubdirectories). */
  public static @NotNull GlobalSearchScope directoryScope(@NotNull com.intellij.psi.PsiDirectory directory, boolean withSubdirectories) {
    return directoryScope(directory.getProject(), directory.getVirtualFile(), withSubdirectories);
  }

  /** The project's content files that are not tests. */
  public static @NotNull GlobalSearchScope projectProductionScope(@NotNull Project project) {
    com.intellij.openapi.roots.ProjectFileIndex index = com.intellij.openapi.roots.ProjectRootManager.getInstance(project).getFileIndex();
    return new GlobalSearchScope(project) {
      @Override
      public boolean contains(VirtualFile file) {
        return index.isInContent(file) && !index.isInTestSourceContent(file);
      }
    };
  }

  /** The project's test source files. */
  public static @NotNull GlobalSearchScope projectTestScope(@NotNull Project project) {
    com.intellij.openapi.roots.ProjectFileIndex index = com.intellij.openapi.roots.ProjectRootManager.getInstance(project).getFileIndex();
    return new GlobalSearchScope(project) {
      @Override
      public boolean contains(VirtualFile file) {
        return index.isInTestSourceContent(file);
      }
    };
  }

  /** The files of the named scope. */
  public static @NotNull GlobalSearchScope filterScope(@NotNull Project project, @NotNull com.intellij.psi.search.scope.packageSet.NamedScope scope) {
    return new GlobalSearchScope(project) {
      @Override
      public boolean contains(VirtualFile file) {
        return scope.contains(file);
      }
    };
  }
}
