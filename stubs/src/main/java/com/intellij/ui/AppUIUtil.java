// Stand-in for the platform's AppUIUtil: the application's icon; the stand-in IDE ships none, so there is no icon.
package com.intellij.ui;

import com.intellij.ui.scale.ScaleContext;

import javax.swing.Icon;

public final class AppUIUtil {
  private AppUIUtil() {
  }

  public static Icon loadApplicationIcon(ScaleContext context, int size) {
    return null;
  }
}
