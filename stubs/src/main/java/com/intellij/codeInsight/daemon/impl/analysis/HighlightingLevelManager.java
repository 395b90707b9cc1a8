// Stand-in for the platform's HighlightingLevelManager: whether a file is inspected (the project's own files are;
// the host has no per-file highlighting levels).
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

public final class HighlightingLevelManager {
  private final Project myProject;

  private HighlightingLevelManager(Project project) {
    myProject = project;
  }

  public static HighlightingLevelManager getInstance(Project project) {
    // New per call, unlike the platform's project service.
    return new HighlightingLevelManager(project);
  }

  public boolean shouldInspect(PsiFile file) {
    VirtualFile virtualFile = file.getVirtualFile();
    return virtualFile != null && ProjectFileIndex.getInstance(myProject).isInContent(virtualFile);
  }
}
