// Stand-in for the platform's EntityStorage.kt facade (toBuilder): a builder starting from a snapshot's entities.
package com.intellij.platform.workspace.storage;

import com.intellij.platform.workspace.storage.impl.EntityStorageImpl;

public final class EntityStorageKt {
  private EntityStorageKt() {
  }

  public static MutableEntityStorage toBuilder(ImmutableEntityStorage storage) {
    return new EntityStorageImpl(EntityStorageImpl.entitiesOf(storage));
  }
}
