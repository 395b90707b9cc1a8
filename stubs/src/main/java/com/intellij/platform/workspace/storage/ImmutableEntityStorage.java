// Stand-in for the platform's ImmutableEntityStorage: a snapshot of the workspace model that never changes.
package com.intellij.platform.workspace.storage;

public interface ImmutableEntityStorage extends EntityStorage {
}
