// Stand-in for the platform's InlaySettingsPanel: the settings page of inlay hints; its preview editors carry PREVIEW_KEY.
package com.intellij.codeInsight.hints.settings;

import com.intellij.openapi.util.Key;

public final class InlaySettingsPanel {
  public static final Key<Object> PREVIEW_KEY = Key.create("inlay.settings.preview");

  private InlaySettingsPanel() {
  }
}
