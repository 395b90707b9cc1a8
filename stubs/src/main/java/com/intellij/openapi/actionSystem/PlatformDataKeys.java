// Stand-in for the platform's PlatformDataKeys: the data keys of the IDE's frames (here, the status bar).
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.wm.StatusBar;

public final class PlatformDataKeys {
  private PlatformDataKeys() {
  }

  public static final DataKey<StatusBar> STATUS_BAR = DataKey.create("STATUS_BAR");
}
