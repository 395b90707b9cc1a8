// Stand-in for the platform's ScrollingUtil: selects a list's item and scrolls to it.
package com.intellij.ui;

import javax.swing.JList;

public final class ScrollingUtil {
  private ScrollingUtil() {
  }

  public static void selectItem(JList<?> list, int index) {
    list.setSelectedIndex(index);
    list.ensureIndexIsVisible(index);
  }
}
