// Stand-in for the platform's FilenameIndex: finds the files of a scope by their name, walking the project folder.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Walks the project's base folder, unlike the platform's file name index, so files outside that
 * folder are never found.
 */
public final class FilenameIndex {
  private FilenameIndex() {
  }

  public static Collection<VirtualFile> getVirtualFilesByName(String name, GlobalSearchScope scope) {
    List<VirtualFile> result = new ArrayList<>();
    Project project = scope.getProject();
    String basePath = project == null ? null : project.getBasePath();
    VirtualFile root = basePath == null ? null : LocalFileSystem.getInstance().findFileByPath(basePath);
    if (root != null) collect(root, name, scope, result);
    return result;
  }

  private static void collect(VirtualFile file, String name, GlobalSearchScope scope, List<VirtualFile> result) {
    if (file.isDirectory()) {
      VirtualFile[] children = file.getChildren();
      if (children != null) for (VirtualFile child : children) collect(child, name, scope, result);
    }
    else if (name.equals(file.getName()) && scope.contains(file)) {
      result.add(file);
    }
  }
}
