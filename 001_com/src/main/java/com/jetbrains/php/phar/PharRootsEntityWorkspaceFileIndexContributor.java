/*
 * Registers each effective root of every PharRootsEntity in the workspace file index as an
 * external source file set. Each registration carries the same empty
 * ModuleOrLibrarySourceRootData. The class also implements the SkipAddingToWatchedRoots marker
 * interface.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.roots.SkipAddingToWatchedRoots;
import com.intellij.platform.workspace.storage.EntityStorage;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndexContributor;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileKind;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetRegistrar;
import com.intellij.workspaceModel.core.fileIndex.impl.ModuleOrLibrarySourceRootData;

import org.jetbrains.annotations.NotNull;

public final class PharRootsEntityWorkspaceFileIndexContributor implements WorkspaceFileIndexContributor<PharRootsEntity>, SkipAddingToWatchedRoots {
  /**
   * One anonymous instance is shared by all registrations and holds no data beyond its type.
   */
  private static final ModuleOrLibrarySourceRootData myData = new ModuleOrLibrarySourceRootData() {
  };

  @Override
  public @NotNull Class<PharRootsEntity> getEntityClass() {
    return PharRootsEntity.class;
  }

  @Override
  public void registerFileSets(@NotNull PharRootsEntity entity, @NotNull WorkspaceFileSetRegistrar registrar, @NotNull EntityStorage storage) {
    for (VirtualFileUrl root : PharRootsEntityUtil.getPharUrls(entity)) {
      registrar.registerFileSet(root, WorkspaceFileKind.EXTERNAL_SOURCE, entity, myData);
    }
  }
}
