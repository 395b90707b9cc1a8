// Stand-in for the platform's Module: a named part of a project with its own content roots (here one module per project).
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

public interface Module {
  Module[] EMPTY_ARRAY = new Module[0];

  String getName();

  Project getProject();

  boolean isDisposed();
}
