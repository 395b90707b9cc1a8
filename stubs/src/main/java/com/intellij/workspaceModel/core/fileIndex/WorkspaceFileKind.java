// Stand-in for the platform's WorkspaceFileKind: what a file set of the workspace file index holds.
package com.intellij.workspaceModel.core.fileIndex;

public enum WorkspaceFileKind {
  /** Project sources. */
  CONTENT,
  /** Project test sources. */
  TEST_CONTENT,
  /** Project files not indexed. */
  CONTENT_NON_INDEXABLE,
  /** Library classes (indexed like a library). */
  EXTERNAL,
  /** Library sources. */
  EXTERNAL_SOURCE,
  /** Files a plug-in handles itself. */
  CUSTOM;

  public boolean isContent() {
    return this == CONTENT || this == TEST_CONTENT || this == CONTENT_NON_INDEXABLE;
  }

  public boolean isIndexable() {
    return this != CONTENT_NON_INDEXABLE;
  }
}
