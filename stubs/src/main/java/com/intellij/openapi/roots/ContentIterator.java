// Stand-in for the platform's ContentIterator: visits the files of a project's content.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

@FunctionalInterface
public interface ContentIterator {
  /** Returns false to stop the walk. */
  boolean processFile(VirtualFile fileOrDir);
}
