// Stand-in for the platform's PopupHandler: a component's context menu of an action group. The host shows no
// components, so no menu is installed.
package com.intellij.ui;

import javax.swing.JComponent;

public abstract class PopupHandler {
  public static void installPopupMenu(JComponent component, String groupId, String place) {
  }
}
