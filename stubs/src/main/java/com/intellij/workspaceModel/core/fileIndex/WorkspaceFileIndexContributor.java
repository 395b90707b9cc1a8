// Stand-in for the platform's WorkspaceFileIndexContributor: turns workspace-model entities of one interface into
// file sets of the workspace file index (registered as com.intellij.workspaceModel.fileIndexContributor).
package com.intellij.workspaceModel.core.fileIndex;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.platform.workspace.storage.EntityStorage;
import com.intellij.platform.workspace.storage.WorkspaceEntity;

public interface WorkspaceFileIndexContributor<E extends WorkspaceEntity> {
  ExtensionPointName<WorkspaceFileIndexContributor<?>> EP_NAME =
    ExtensionPointName.create("com.intellij.workspaceModel.fileIndexContributor");

  Class<E> getEntityClass();

  void registerFileSets(E entity, WorkspaceFileSetRegistrar registrar, EntityStorage storage);
}
