/*
 * Registers the include-path workspace entity with the workspace file index. Each URL in the
 * entity's path list becomes an external-source file set, and each URL in its exclude container
 * becomes an excluded root of the same kind, tied to the same entity. All file sets share one
 * static, empty root-data object.
 */
package com.jetbrains.php.config.library;

import com.intellij.platform.workspace.storage.EntityStorage;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndexContributor;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileKind;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetRegistrar;
import com.intellij.workspaceModel.core.fileIndex.impl.ModuleOrLibrarySourceRootData;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public final class PhpIncludePathEntityWorkspaceFileIndexContributor implements WorkspaceFileIndexContributor<PhpIncludePathsEntity> {

  private static final ModuleOrLibrarySourceRootData data = new ModuleOrLibrarySourceRootData() {};

  @Override
  public @NotNull Class<PhpIncludePathsEntity> getEntityClass() {
    return PhpIncludePathsEntity.class;
  }

  @Override
  public void registerFileSets(@NotNull PhpIncludePathsEntity entity,
                               @NotNull WorkspaceFileSetRegistrar registrar,
                               @NotNull EntityStorage storage) {
    for (VirtualFileUrl url : entity.getPaths()) {
      registrar.registerFileSet(url, WorkspaceFileKind.EXTERNAL_SOURCE, entity, data);
    }
    // A missing exclude container counts as an empty list, so an entity that has only include
    // paths registers no excluded roots.
    Collection<VirtualFileUrl> excludePaths = entity.getExclude() != null ? entity.getExclude().getPaths() : Collections.emptyList();
    for (VirtualFileUrl url : excludePaths) {
      registrar.registerExcludedRoot(url, WorkspaceFileKind.EXTERNAL_SOURCE, entity);
    }
  }
}
