// Stand-in for the platform's ExperimentalUI: reads and sets whether the new UI is on.
package com.intellij.ui;

public final class ExperimentalUI {
  public static boolean isNewUI() {
    return NewUiValue.isEnabled();
  }

  public static void setNewUI(boolean value) {
    NewUiValue.setEnabled(value);
  }
}
