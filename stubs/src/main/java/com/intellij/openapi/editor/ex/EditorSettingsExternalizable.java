// Stand-in for the platform's EditorSettingsExternalizable: the editor options of the application. This host has no
// settings page for them, so each keeps the platform's default.
package com.intellij.openapi.editor.ex;

public class EditorSettingsExternalizable {
  private static final EditorSettingsExternalizable INSTANCE = new EditorSettingsExternalizable();

  public static EditorSettingsExternalizable getInstance() {
    return INSTANCE;
  }

  /** Whether inlining a local variable asks first (all uses or this one). */
  public boolean isShowInlineLocalDialog() {
    return true;
  }
}
