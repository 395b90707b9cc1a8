// Stand-in for the platform's GitRepositoryInitializer: makes a Git repository of a folder; the Git plug-in registers it
// (com.intellij.gitRepositoryInitializer), so without it there is none.
package com.intellij.openapi;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface GitRepositoryInitializer {
  ExtensionPointName<GitRepositoryInitializer> EP_NAME = ExtensionPointName.create("com.intellij.gitRepositoryInitializer");

  void initRepository(Project project, VirtualFile root, boolean addFilesToVcs);

  static GitRepositoryInitializer getInstance() {
    return EP_NAME.getExtensionList().stream().findFirst().orElse(null);
  }
}
