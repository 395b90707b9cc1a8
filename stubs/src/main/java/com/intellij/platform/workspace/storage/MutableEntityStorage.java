// Stand-in for the platform's MutableEntityStorage: a workspace model being changed (a builder): entities are added
// from their builders, modified through a builder of the same values, or removed. applyChangesFrom replays another
// builder's changes onto this one.
package com.intellij.platform.workspace.storage;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface MutableEntityStorage extends EntityStorage {
  /** Adds the entity the builder describes, and answers it. */
  <T extends WorkspaceEntity> T addEntity(WorkspaceEntity.Builder<T> entity);

  /** Replaces the entity by one changed through a builder of its values; answers the new entity. */
  <T extends WorkspaceEntity, M extends WorkspaceEntity.Builder<? extends T>> T modifyEntity(Class<M> builderClass, T entity,
                                                                                          Function1<? super M, Unit> change);

  /** Removes the entity; false if the storage did not hold it. */
  boolean removeEntity(WorkspaceEntity entity);

  /** Makes the changes made to the other builder (since it was made) here too. */
  void applyChangesFrom(MutableEntityStorage builder);

  /** A snapshot of the current entities. */
  ImmutableEntityStorage toSnapshot();

  static MutableEntityStorage create() {
    return new com.intellij.platform.workspace.storage.impl.EntityStorageImpl(java.util.List.of());
  }
}
