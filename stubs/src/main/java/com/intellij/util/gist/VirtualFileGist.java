// Stand-in for the platform's VirtualFileGist: data computed from a file of a project, kept until the file changes.
package com.intellij.util.gist;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface VirtualFileGist<Data> {
  Data getFileData(Project project, VirtualFile file);

  @FunctionalInterface
  interface GistCalculator<Data> {
    Data calcData(Project project, VirtualFile file);
  }
}
