// Stand-in for the platform's Project: an opened project folder and its project-level services.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;

public interface Project extends ComponentManager {
  String getName();

  String getBasePath();

  boolean isOpen();

  boolean isDefault();

  boolean isInitialized();
}
