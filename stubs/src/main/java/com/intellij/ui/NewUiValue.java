// Stand-in for the platform's NewUiValue: whether the new UI is on, possibly overridden for one session.
package com.intellij.ui;

public final class NewUiValue {
  private static volatile boolean enabled = true;
  private static volatile Boolean override;

  public static boolean isEnabled() {
    Boolean value = override;
    return value != null ? value : enabled;
  }

  public static void setEnabled(boolean value) {
    enabled = value;
  }

  public static void overrideNewUiForOneRemDevSession(boolean value) {
    override = value;
  }
}
