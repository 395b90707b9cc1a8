// Stand-in for the platform's CommonShortcuts: the usual shortcuts of list editors.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;
import java.awt.event.KeyEvent;

public final class CommonShortcuts {
  private CommonShortcuts() {
  }

  public static ShortcutSet getInsert() {
    return new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
  }
}
