// Stand-in for the platform's FileIndex: where a file stands in the project's content.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

public interface FileIndex {
  boolean iterateContent(ContentIterator processor);

  boolean isInContent(VirtualFile file);

  boolean isInSourceContent(VirtualFile file);

  boolean isInTestSourceContent(VirtualFile file);
}
