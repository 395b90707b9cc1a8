// Stand-in for the platform's VersionedStorageChange: what one update of the workspace model changed (the snapshots
// before and after, and the entities added, replaced or removed, by interface).
package com.intellij.platform.workspace.storage;

import java.util.ArrayList;
import java.util.List;

public final class VersionedStorageChange {
  /** One change: an entity added (no old one), removed (no new one) or replaced. */
  public static final class EntityChange<T extends WorkspaceEntity> {
    private final T myOldEntity;
    private final T myNewEntity;

    public EntityChange(T oldEntity, T newEntity) {
      myOldEntity = oldEntity;
      myNewEntity = newEntity;
    }

    public T getOldEntity() {
      return myOldEntity;
    }

    public T getNewEntity() {
      return myNewEntity;
    }
  }

  private final ImmutableEntityStorage myStorageBefore;
  private final ImmutableEntityStorage myStorageAfter;
  private final List<EntityChange<?>> myChanges;

  public VersionedStorageChange(ImmutableEntityStorage before, ImmutableEntityStorage after, List<EntityChange<?>> changes) {
    myStorageBefore = before;
    myStorageAfter = after;
    myChanges = List.copyOf(changes);
  }

  public ImmutableEntityStorage getStorageBefore() {
    return myStorageBefore;
  }

  public ImmutableEntityStorage getStorageAfter() {
    return myStorageAfter;
  }

  /** The changes of entities of the interface. */
  @SuppressWarnings("unchecked")
  public <T extends WorkspaceEntity> List<EntityChange<T>> getChanges(Class<T> entityClass) {
    List<EntityChange<T>> result = new ArrayList<>();
    for (EntityChange<?> change : myChanges) {
      WorkspaceEntity entity = change.getNewEntity() != null ? change.getNewEntity() : change.getOldEntity();
      if (entityClass.isInstance(entity)) result.add((EntityChange<T>)change);
    }
    return result;
  }
}
