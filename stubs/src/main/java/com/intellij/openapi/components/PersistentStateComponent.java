// Stand-in for the platform's PersistentStateComponent: a component whose state can be saved and loaded.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);
}
