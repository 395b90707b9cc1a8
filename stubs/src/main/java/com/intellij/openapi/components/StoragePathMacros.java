// Stand-in for the platform's StoragePathMacros: the names of the settings files a component may be stored in.
package com.intellij.openapi.components;

public final class StoragePathMacros {
  public static final String WORKSPACE_FILE = "$WORKSPACE_FILE$";

  private StoragePathMacros() {
  }
}
