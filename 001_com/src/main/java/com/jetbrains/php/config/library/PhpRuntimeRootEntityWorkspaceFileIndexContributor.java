/*
 * Registers each root of a runtime extensions entity with the workspace file index and later
 * answers whether a file lies under one of those roots. The platform calls registerFileSets for
 * every entity of the class returned by getEntityClass. Each file set is tagged with one shared
 * marker object. isUnderRuntimeRoot then looks up a file set for a file by the marker's class, so
 * only sets registered here can match.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.workspace.storage.EntityStorage;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndex;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndexContributor;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileKind;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetData;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetRegistrar;

import org.jetbrains.annotations.NotNull;

/**
 * Registers the roots of {@link PhpRuntimeExtensionsEntity} as external file sets marked with custom data,
 * so that {@link #isUnderRuntimeRoot} can recognize files under them.
 *
 * @see PhpRuntimeExtensionsEntity
 */
public final class PhpRuntimeRootEntityWorkspaceFileIndexContributor implements WorkspaceFileIndexContributor<PhpRuntimeExtensionsEntity> {

  /**
   * Empty marker type; isUnderRuntimeRoot matches file sets by this exact class, so file sets from
   * other contributors are never counted.
   */
  private static class Data implements WorkspaceFileSetData {
  };

  /**
   * One instance is shared by every file set registered here, since only its class matters for the
   * lookup.
   */
  private static final WorkspaceFileSetData PHP_RUNTIME_ROOT_ENTITY_DATA = new Data();


  @Override
  public @NotNull Class<PhpRuntimeExtensionsEntity> getEntityClass() {
    return PhpRuntimeExtensionsEntity.class;
  }

  @Override
  public void registerFileSets(@NotNull PhpRuntimeExtensionsEntity entity,
                               @NotNull WorkspaceFileSetRegistrar registrar,
                               @NotNull EntityStorage storage) {
    // Each root becomes its own EXTERNAL file set owned by the entity; an entity with no roots
    // registers nothing.
    for (VirtualFileUrl url : entity.getRoots()) {
      registrar.registerFileSet(url, WorkspaceFileKind.EXTERNAL, entity, PHP_RUNTIME_ROOT_ENTITY_DATA);
    }
  }

  static boolean isUnderRuntimeRoot(@NotNull Project project, @NotNull VirtualFile file) {
    // True only when the index returns a file set carrying Data for this file; null means the file
    // is under no registered runtime root.
    return WorkspaceFileIndex.getInstance(project).findFileSetWithCustomData(
      file,
      true,
      false,
      false,
      true,
      false,
      false,
      PhpRuntimeRootEntityWorkspaceFileIndexContributor.Data.class
    ) != null;
  }
}
