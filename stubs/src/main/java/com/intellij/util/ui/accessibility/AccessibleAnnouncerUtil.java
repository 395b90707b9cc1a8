// Stand-in for the platform's screen-reader announcer: no screen reader is attached to the stand-in UI.
package com.intellij.util.ui.accessibility;

import java.awt.Component;

public final class AccessibleAnnouncerUtil {
  private AccessibleAnnouncerUtil() {
  }

  public static boolean isAnnouncingAvailable() {
    return false;
  }

  /**
   * Does nothing here; the platform's version passes the message to a running screen reader.
   */
  public static void announce(Component component, String message, boolean interruptCurrentOutput) {
  }
}
