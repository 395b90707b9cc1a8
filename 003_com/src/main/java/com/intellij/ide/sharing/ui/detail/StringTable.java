package com.intellij.ide.sharing.ui.detail;

import javax.swing.JPanel;

/** A view a detail card shows an entry in; {@link #strings()} is the shared control-flow table, unset (null) until set. */
abstract class StringTable extends JPanel {
  /**
   * Shared by all subclasses; volatile, so a value set on any thread is seen everywhere.
   */
  private static volatile String[] strings;

  static String[] strings() {
    return strings;
  }
}
