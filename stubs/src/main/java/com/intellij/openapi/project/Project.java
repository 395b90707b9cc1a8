// Stand-in for the platform's Project: an opened project folder and its project-level services.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;

public interface Project extends ComponentManager {
  /** The folder a project keeps its settings in. */
  String DIRECTORY_STORE_FOLDER = ".idea";

  String getName();

  String getBasePath();

  /** A key that tells projects apart where their names are the same: the name and a hash of the folder. */
  default String getLocationHash() {
    return getName() + Integer.toHexString(java.util.Objects.hashCode(getBasePath()));
  }

  /** The project folder as a file, null when it is not on disk. */
  default com.intellij.openapi.vfs.VirtualFile getBaseDir() {
    String path = getBasePath();
    return path == null ? null : com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(path);
  }

  boolean isOpen();

  boolean isDefault();

  boolean isInitialized();

  /** A condition that holds once the project is disposed (for work that is dropped then). */
  default com.intellij.openapi.util.Condition<?> getDisposed() {
    return ignored -> isDisposed();
  }
}
