/*
 * Registers the files under each PhpLibraryRootEntity with the workspace file index.
 * getEntityClass routes entities of that class here, and registerFileSets then adds every root URL
 * of the entity as a file set of kind EXTERNAL_SOURCE, owned by that entity.
 */
package com.jetbrains.php.config.library;

import com.intellij.platform.workspace.storage.EntityStorage;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndexContributor;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileKind;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetRegistrar;
import com.intellij.workspaceModel.core.fileIndex.impl.ModuleOrLibrarySourceRootData;

import org.jetbrains.annotations.NotNull;

public final class PhpLibraryRootEntityWorkspaceFileIndexContributor implements WorkspaceFileIndexContributor<PhpLibraryRootEntity> {
  /**
   * One shared marker, attached to every file set registered here, that tags the roots as library
   * source roots; its empty body adds no state of its own.
   */
  private static final ModuleOrLibrarySourceRootData DATA = new ModuleOrLibrarySourceRootData() {};

  @Override
  public @NotNull Class<PhpLibraryRootEntity> getEntityClass() {
    return PhpLibraryRootEntity.class;
  }

  @Override
  public void registerFileSets(@NotNull PhpLibraryRootEntity entity,
                               @NotNull WorkspaceFileSetRegistrar registrar,
                               @NotNull EntityStorage storage) {
    // An entity with no roots registers nothing.
    for (VirtualFileUrl root : entity.getRoots()) {
      registrar.registerFileSet(root, WorkspaceFileKind.EXTERNAL_SOURCE, entity, DATA);
    }
  }
}
