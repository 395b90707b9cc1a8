// Stand-in for the platform's EntityStorage: the entities of a workspace model, read by their interface.
package com.intellij.platform.workspace.storage;

import kotlin.sequences.Sequence;

public interface EntityStorage {
  /** The entities that are of the interface (or extend it), in the order they were added. */
  <E extends WorkspaceEntity> Sequence<E> entities(Class<E> entityClass);
}
