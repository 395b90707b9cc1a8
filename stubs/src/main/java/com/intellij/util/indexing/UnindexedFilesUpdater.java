// Stand-in for the platform's UnindexedFilesUpdater: whether the project's files are being scanned for indexing (this
// host indexes a project's files while it opens it, before anyone can ask, so never afterwards).
package com.intellij.util.indexing;

import com.intellij.openapi.project.Project;

public final class UnindexedFilesUpdater {
  private UnindexedFilesUpdater() {
  }

  public static boolean isScanningInProgress(Project project) {
    return false;
  }
}
