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
}
