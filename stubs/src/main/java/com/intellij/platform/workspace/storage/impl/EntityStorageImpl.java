// Part of the stand-in for the platform's workspace model (not a platform class): an in-memory entity storage. An
// entity is a proxy of its interface over its property values (EntityValues); a builder's changes are kept as a log
// of additions, replacements and removals, so they can be replayed onto another storage (applyChangesFrom) and
// reported as a VersionedStorageChange.
package com.intellij.platform.workspace.storage.impl;

import com.intellij.platform.workspace.storage.EntityStorage;
import com.intellij.platform.workspace.storage.ImmutableEntityStorage;
import com.intellij.platform.workspace.storage.MutableEntityStorage;
import com.intellij.platform.workspace.storage.VersionedStorageChange;
import com.intellij.platform.workspace.storage.WorkspaceEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * Keeps entities in an ordered list and logs each addition, replacement and removal made to it as
 * a VersionedStorageChange.EntityChange. Entities are matched by identity (==), not equality, so
 * modifyEntity and removeEntity need the exact object this storage holds, and modifyEntity throws
 * if it is absent. update copies a snapshot's entities into a fresh builder, runs the change on
 * it, and reports the builder's log with the snapshots before and after. applyChangesFrom replays
 * another builder's log; a replacement whose old entity is not held here is appended as a new
 * entity. A Snapshot copies its list, so later builder changes never reach it.
 */
public final class EntityStorageImpl implements MutableEntityStorage {
  private final List<WorkspaceEntity> myEntities;
  private final List<VersionedStorageChange.EntityChange<?>> myChanges = new ArrayList<>();

  public EntityStorageImpl(List<? extends WorkspaceEntity> entities) {
    myEntities = new ArrayList<>(entities);
  }

  /** The entities of a storage, in order. */
  public static List<WorkspaceEntity> entitiesOf(EntityStorage storage) {
    if (storage instanceof EntityStorageImpl impl) return impl.snapshotList();
    if (storage instanceof Snapshot snapshot) return snapshot.myEntities;
    List<WorkspaceEntity> result = new ArrayList<>();
    storage.entities(WorkspaceEntity.class).iterator().forEachRemaining(result::add);
    return result;
  }

  private synchronized List<WorkspaceEntity> snapshotList() {
    return List.copyOf(myEntities);
  }

  /** The changes made to this builder so far, in order. */
  public synchronized List<VersionedStorageChange.EntityChange<?>> getChanges() {
    return List.copyOf(myChanges);
  }

  static <E extends WorkspaceEntity> Sequence<E> select(List<WorkspaceEntity> entities, Class<E> entityClass) {
    List<E> selected = new ArrayList<>();
    for (WorkspaceEntity entity : entities) {
      if (entityClass.isInstance(entity)) selected.add(entityClass.cast(entity));
    }
    return selected::iterator;
  }

  @Override
  public <E extends WorkspaceEntity> Sequence<E> entities(Class<E> entityClass) {
    return select(snapshotList(), entityClass);
  }

  /** The entity interface a builder builds: the interface its Builder interface is declared in. */
  static Class<?> entityInterfaceOf(Class<?> builderClass) {
    for (Class<?> type = builderClass; type != null; type = type.getSuperclass()) {
      if (type.isInterface() && type.getEnclosingClass() != null && WorkspaceEntity.class.isAssignableFrom(type.getEnclosingClass())) {
        return type.getEnclosingClass();
      }
      for (Class<?> implemented : type.getInterfaces()) {
        Class<?> found = entityInterfaceOf(implemented);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static WorkspaceEntity entityFrom(Object builder) {
    Class<?> entityInterface = entityInterfaceOf(builder.getClass());
    if (entityInterface == null) throw new IllegalArgumentException("Not an entity builder: " + builder);
    return (WorkspaceEntity)EntityValues.create(entityInterface, EntityValues.valuesOf(builder));
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized <T extends WorkspaceEntity> T addEntity(WorkspaceEntity.Builder<T> entity) {
    T added = (T)entityFrom(entity);
    myEntities.add(added);
    myChanges.add(new VersionedStorageChange.EntityChange<>(null, added));
    return added;
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized <T extends WorkspaceEntity, M extends WorkspaceEntity.Builder<? extends T>> T modifyEntity(
    Class<M> builderClass, T entity, Function1<? super M, Unit> change) {
    int index = indexOf(entity);
    if (index < 0) throw new IllegalStateException("The storage does not hold " + entity);
    M builder = EntityValues.create(builderClass, EntityValues.valuesOf(entity));
    change.invoke(builder);
    T modified = (T)entityFrom(builder);
    myEntities.set(index, modified);
    myChanges.add(new VersionedStorageChange.EntityChange<>(entity, modified));
    return modified;
  }

  @Override
  public synchronized boolean removeEntity(WorkspaceEntity entity) {
    int index = indexOf(entity);
    if (index < 0) return false;
    myEntities.remove(index);
    myChanges.add(new VersionedStorageChange.EntityChange<>(entity, null));
    return true;
  }

  private int indexOf(WorkspaceEntity entity) {
    for (int i = 0; i < myEntities.size(); i++) {
      if (myEntities.get(i) == entity) return i;
    }
    return -1;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public void applyChangesFrom(MutableEntityStorage builder) {
    if (builder == this) return;
    List<VersionedStorageChange.EntityChange<?>> changes = ((EntityStorageImpl)builder).getChanges();
    synchronized (this) {
      for (VersionedStorageChange.EntityChange<?> change : changes) {
        WorkspaceEntity oldEntity = change.getOldEntity();
        WorkspaceEntity newEntity = change.getNewEntity();
        int index = oldEntity == null ? -1 : indexOf(oldEntity);
        if (newEntity == null) {
          if (index >= 0) myEntities.remove(index);
        }
        else if (index >= 0) {
          myEntities.set(index, newEntity);
        }
        else {
          myEntities.add(newEntity);
        }
        myChanges.add(new VersionedStorageChange.EntityChange(index >= 0 || newEntity != null ? oldEntity : null, newEntity));
      }
    }
  }

  @Override
  public ImmutableEntityStorage toSnapshot() {
    return new Snapshot(snapshotList());
  }

  /** Runs the change on a builder of the snapshot; answers the new snapshot and what changed. */
  public static VersionedStorageChange update(ImmutableEntityStorage snapshot, Consumer<MutableEntityStorage> change) {
    EntityStorageImpl builder = new EntityStorageImpl(entitiesOf(snapshot));
    change.accept(builder);
    return new VersionedStorageChange(snapshot, builder.toSnapshot(), builder.getChanges());
  }

  /** A snapshot: a fixed list of entities. */
  public static final class Snapshot implements ImmutableEntityStorage {
    private final List<WorkspaceEntity> myEntities;

    public Snapshot(List<? extends WorkspaceEntity> entities) {
      myEntities = List.copyOf(entities);
    }

    @Override
    public <E extends WorkspaceEntity> Sequence<E> entities(Class<E> entityClass) {
      return select(myEntities, entityClass);
    }
  }
}
