// Stand-in for the platform's ModuleTypeWithWebFeatures: whether a module is of a kind with web features (PHP, HTML,
// JavaScript); the stand-in's one module per project folder is.
package com.intellij.openapi.module;

public final class ModuleTypeWithWebFeatures {
  private ModuleTypeWithWebFeatures() {
  }

  public static boolean isAvailable(Module module) {
    return module != null && !module.isDisposed();
  }
}
