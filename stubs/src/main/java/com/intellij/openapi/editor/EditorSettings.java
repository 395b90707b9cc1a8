// Stand-in for the platform's EditorSettings: an editor's options. This host has no settings page for them, so each
// keeps the platform's default (renames are done in place).
package com.intellij.openapi.editor;

public class EditorSettings {
  public boolean isVariableInplaceRenameEnabled() {
    return true;
  }
}
