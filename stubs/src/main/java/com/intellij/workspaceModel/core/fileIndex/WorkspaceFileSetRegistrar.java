// Stand-in for the platform's WorkspaceFileSetRegistrar: what a contributor registers its entities' file sets with.
package com.intellij.workspaceModel.core.fileIndex;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.workspace.storage.WorkspaceEntity;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;

/**
 * Unlike the platform's registrar, this one takes no non-recursive sets or exclusion patterns.
 */
public interface WorkspaceFileSetRegistrar {
  /** Registers the files under the root (the root included) as a set of the kind, of the entity, with the data. */
  void registerFileSet(VirtualFileUrl root, WorkspaceFileKind kind, WorkspaceEntity entity, WorkspaceFileSetData customData);

  void registerFileSet(VirtualFile root, WorkspaceFileKind kind, WorkspaceEntity entity, WorkspaceFileSetData customData);

  /** Registers the files under the root as excluded from the entity's sets. */
  void registerExcludedRoot(VirtualFileUrl excludedRoot, WorkspaceEntity entity);

  /** Registers the files under the root as excluded from the entity's sets of the kind. */
  void registerExcludedRoot(VirtualFileUrl excludedRoot, WorkspaceFileKind excludedFrom, WorkspaceEntity entity);
}
