// Stand-in for the platform's WorkspaceFileSetWithCustomData: a file set of the workspace file index with its data.
package com.intellij.workspaceModel.core.fileIndex;

import com.intellij.openapi.vfs.VirtualFile;

public interface WorkspaceFileSetWithCustomData<D extends WorkspaceFileSetData> {
  VirtualFile getRoot();

  WorkspaceFileKind getKind();

  D getData();
}
