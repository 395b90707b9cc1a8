// Stand-in for the platform's AppUIUtil: the application's icon; the stand-in IDE ships none, so there is no icon.
package com.intellij.ui;

import com.intellij.ui.scale.ScaleContext;

import javax.swing.Icon;

public final class AppUIUtil {
  private AppUIUtil() {
  }

  /** Runs the work on the event dispatch thread: at once when called there, else later. */
  public static void invokeOnEdt(Runnable runnable) {
    if (javax.swing.SwingUtilities.isEventDispatchThread()) runnable.run();
    else com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater(runnable);
  }

  public static Icon loadApplicationIcon(ScaleContext context, int size) {
    return null;
  }
}
