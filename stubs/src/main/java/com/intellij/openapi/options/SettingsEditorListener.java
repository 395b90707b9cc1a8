// Stand-in for the platform's SettingsEditorListener: told when a settings editor's state changes.
package com.intellij.openapi.options;

import java.util.EventListener;

public interface SettingsEditorListener<Settings> extends EventListener {
  void stateChanged(SettingsEditor<Settings> editor);
}
