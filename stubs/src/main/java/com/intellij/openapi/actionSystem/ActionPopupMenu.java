// Stand-in for the platform's ActionPopupMenu: a popup menu of a group's actions.
package com.intellij.openapi.actionSystem;

import javax.swing.JPopupMenu;

public interface ActionPopupMenu {
  JPopupMenu getComponent();
}
