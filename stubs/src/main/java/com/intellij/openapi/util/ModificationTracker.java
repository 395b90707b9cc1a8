// Stand-in for the platform's ModificationTracker: a counter that grows when what it tracks changes.
package com.intellij.openapi.util;

public interface ModificationTracker {
  ModificationTracker NEVER_CHANGED = () -> 0;

  long getModificationCount();
}
