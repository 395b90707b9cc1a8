/*
 * Keeps the project workspace model in step with PHP library roots. Each entry point reads the
 * current snapshot, copies it into a mutable builder and adds or removes PhpLibraryRootEntity or
 * PhpRuntimeExtensionsEntity entries there. A method passes the builder to commitBuilder only when
 * it has found a difference. commitBuilder merges the builder into the live model inside a write
 * action on the UI thread and then runs the optional callback. Every entity created here carries
 * the same ENTITY_SOURCE.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.backend.workspace.WorkspaceModel;
import com.intellij.platform.workspace.storage.EntitySource;
import com.intellij.platform.workspace.storage.EntityStorageKt;
import com.intellij.platform.workspace.storage.ImmutableEntityStorage;
import com.intellij.platform.workspace.storage.MutableEntityStorage;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import kotlin.Unit;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PhpLibraryRootUtil {
  /**
   * One source instance shared by every entity added here.
   */
  private static final EntitySource ENTITY_SOURCE = new PhpLibraryRootSource();

  private static void commitBuilder(@NotNull Project project,
                                    MutableEntityStorage builder,
                                    @Nullable Runnable onCommittingChange) {
    // invokeAndWait blocks the caller until the update has finished on the event dispatch thread,
    // and the model update runs inside a write action. The callback runs in that same write
    // action, after the changes are applied, so it already sees the new model.
    ApplicationManager.getApplication().invokeAndWait(
      () -> WriteAction.run(
        () -> {
          WorkspaceModel.getInstance(project).updateProjectModel("PhpLibraryRootUtil", b -> {
            // Applies the additions and removals recorded in the builder to the live model.
            b.applyChangesFrom(builder);
            return Unit.INSTANCE;
          });

          if (onCommittingChange != null) {
            onCommittingChange.run();
          }
        })
    );
  }

  private PhpLibraryRootUtil() {}

  /**
   * Reconciles one PhpLibraryRootEntity for each extension root that is neither runtime nor has an
   * implementation class. An extension whose URLs exactly match an existing entity keeps that
   * entity, any other extension gets a new entity, and entities left unmatched are removed.
   */
  static void registerPhpNonRuntimeRoots(@NotNull Project project) {
    ImmutableEntityStorage originalStorage = WorkspaceModel.getInstance(project).getCurrentSnapshot();
    MutableEntityStorage builder = EntityStorageKt.toBuilder(originalStorage);

    Sequence<PhpLibraryRootEntity> oldEntitiesSeq = builder.entities(PhpLibraryRootEntity.class);
    // A mutable copy, so that matched entities can be struck off; whatever is left at the end is
    // stale.
    List<PhpLibraryRootEntity> oldEntities = SequencesKt.toMutableList(oldEntitiesSeq);

    boolean changed = false;
    VirtualFileUrlManager manager = WorkspaceModel.getInstance(project).getVirtualFileUrlManager();
    for (PhpLibraryRoot root : PhpLibraryRoot.EP_NAME.getExtensionList()) {
      if (!root.runtime && root.implementationClass == null) {
        List<VirtualFileUrl> urls = root.getPathBasedLibraryRoots()
          .map(f -> manager.getOrCreateFromUrl(f.getUrl()))
          .toList();

        // A match needs the same URLs in the same order, because List.equals compares position by
        // position. A reordered list therefore counts as new, and the old entity is removed as
        // stale.
        PhpLibraryRootEntity oldEntity = ContainerUtil.find(oldEntities, oldEntity2 -> oldEntity2.getRoots().equals(urls));
        if (oldEntity == null) {
          PhpLibraryRootEntity.Builder entity = PhpLibraryRootEntity.create(urls, ENTITY_SOURCE);
          builder.addEntity(entity);
          changed = true;
        }
        else {
          // Striking off the match means two extensions with identical roots cannot both claim one
          // entity; the second gets a new entity of its own.
          oldEntities.remove(oldEntity);
        }
      }
    }

    for (PhpLibraryRootEntity entity : oldEntities) {
      builder.removeEntity(entity);
      changed = true;
    }

    // When the model already matches, there is no write action and no model update.
    if (!changed) return;

    commitBuilder(project, builder, null);
  }

  /**
   * Leaves at most one PhpRuntimeExtensionsEntity, holding exactly the given roots, in place of
   * any existing runtime entities. The callback runs only when a commit happens.
   */
  static void registerRuntimeRoots(@NotNull Project project, @NotNull List<VirtualFile> roots, @Nullable Runnable onCommittingChange) {
    ImmutableEntityStorage originalStorage = WorkspaceModel.getInstance(project).getCurrentSnapshot();
    Sequence<PhpRuntimeExtensionsEntity> oldEntitiesSeq = originalStorage.entities(PhpRuntimeExtensionsEntity.class);
    List<PhpRuntimeExtensionsEntity> oldEntities = SequencesKt.toList(oldEntitiesSeq);
    // Nothing is registered and nothing needs registering, so no builder is made, nothing is
    // committed and the callback does not run.
    if (roots.isEmpty() && oldEntities.isEmpty()) return;

    MutableEntityStorage builder = EntityStorageKt.toBuilder(originalStorage);

    // An empty root list clears every existing runtime entity.
    if (roots.isEmpty()) {
      for (PhpRuntimeExtensionsEntity entity : oldEntities) {
        builder.removeEntity(entity);
      }

      commitBuilder(project, builder, onCommittingChange);
    }
    else {
      VirtualFileUrlManager manager = WorkspaceModel.getInstance(project).getVirtualFileUrlManager();

      List<VirtualFileUrl> urls = ContainerUtil.map(roots, f -> manager.getOrCreateFromUrl(f.getUrl()));

      // The model counts as unchanged only when exactly one entity exists with the same URLs in
      // the same order. With zero, or with two or more entities, all of them are replaced by one
      // new entity.
      if (oldEntities.size() == 1) {
        if (oldEntities.get(0).getRoots().equals(urls)) {
          return;
        }
      }

      for (PhpRuntimeExtensionsEntity entity : oldEntities) {
        builder.removeEntity(entity);
      }

      PhpRuntimeExtensionsEntity.Builder entity = PhpRuntimeExtensionsEntity.create(urls, ENTITY_SOURCE);
      builder.addEntity(entity);

      commitBuilder(project, builder, onCommittingChange);
    }
  }
}
