// Stand-in for the platform's GuiUtils: the IDE's split panes are Swing's own here, so a form's split panes stay.
package com.intellij.ui;

import javax.swing.JComponent;

public final class GuiUtils {
  private GuiUtils() {
  }

  public static void replaceJSplitPaneWithIDEASplitter(JComponent root) {
  }
}
