package com.intellij.ide.sharing.ui;

import com.intellij.ide.about.dialog.BannerModel;

import javax.swing.JPanel;

/**
 * A panel of the sharing UI showing its session model; {@link #flags()} and {@link #getStrings()} give the shared
 * control-flow table, unset (null) until set.
 */
abstract class StringTable<T extends BannerModel> extends JPanel {
  /**
   * Shared by all instances and subclasses; volatile, so a value set on any thread is seen
   * everywhere.
   */
  private static volatile String[] table;
  protected final T session;

  StringTable(char keyHigh, T session, short keyMid, int keyLow) {
    this.session = session;
  }

  /**
   * flags, get and getStrings all return the same array, null until set.
   */
  static String[] flags() {
    return table;
  }

  static String[] get() {
    return table;
  }

  static String[] getStrings() {
    return table;
  }

  abstract void onActivated(long key);
}
