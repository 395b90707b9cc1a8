// Stand-in for the platform's FileContentUtilCore (reparseFiles): makes the PSI of the given files be built anew.
// Every open project's PsiManager forgets the view providers it keeps for them (the next look-up parses the files
// again) and the PSI modification count is raised, so cached results computed from the old trees are dropped.
package com.intellij.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiModificationTracker;

import java.util.Arrays;
import java.util.Collection;

public final class FileContentUtilCore {
  public static final String FORCE_RELOAD_REQUESTOR = "FileContentUtilCore.saveOrReload";

  private FileContentUtilCore() {
  }

  public static void reparseFiles(VirtualFile... files) {
    reparseFiles(Arrays.asList(files));
  }

  public static void reparseFiles(Collection<? extends VirtualFile> files) {
    if (files.isEmpty()) return;
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      if (project.isDisposed()) continue;
      PsiManager manager = PsiManager.getInstance(project);
      for (VirtualFile file : files) {
        manager.setViewProvider(file, null);
      }
    }
    PsiModificationTracker.getInstance(null).incModificationCount();
  }
}
