// Stand-in for the platform's FileIndex: where a file stands in the project's content.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

public interface FileIndex {
  boolean iterateContent(ContentIterator processor);

  /** Visits the content files the filter accepts; false when the iterator stopped the walk. */
  default boolean iterateContent(ContentIterator processor, com.intellij.openapi.vfs.VirtualFileFilter filter) {
    return iterateContent(file -> !filter.accept(file) || processor.processFile(file));
  }

  boolean isInContent(VirtualFile file);

  boolean isInSourceContent(VirtualFile file);

  boolean isInTestSourceContent(VirtualFile file);
}
