// Stand-in for the platform's WorkspaceModelChangeListener: told before and after the workspace model changes.
package com.intellij.platform.backend.workspace;

import com.intellij.platform.workspace.storage.VersionedStorageChange;

public interface WorkspaceModelChangeListener extends java.util.EventListener {
  default void beforeChanged(VersionedStorageChange event) {
  }

  default void changed(VersionedStorageChange event) {
  }
}
