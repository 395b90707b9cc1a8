// Stand-in for the platform's ReadonlyStatusHandler: whether files may be changed (the host asks no one to make a
// read-only file writable).
package com.intellij.openapi.vfs;

import com.intellij.openapi.project.Project;

public final class ReadonlyStatusHandler {
  private ReadonlyStatusHandler() {
  }

  public static boolean ensureFilesWritable(Project project, VirtualFile... files) {
    for (VirtualFile file : files) {
      if (!file.isWritable()) return false;
    }
    return true;
  }
}
