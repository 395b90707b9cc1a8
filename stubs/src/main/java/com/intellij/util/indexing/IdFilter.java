// Stand-in for the platform's IdFilter: limits which files' keys an index walk reports (null: all).
package com.intellij.util.indexing;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class IdFilter {
  public abstract boolean containsFile(VirtualFile file);
}
