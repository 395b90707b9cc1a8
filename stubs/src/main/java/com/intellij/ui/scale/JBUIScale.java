// Stand-in for the platform's JBUIScale: sizes for the UI scale (1 here, as JBUI).
package com.intellij.ui.scale;

import com.intellij.util.ui.JBUI;

public final class JBUIScale {
  private JBUIScale() {
  }

  public static int scale(int size) {
    return JBUI.scale(size);
  }
}
