package com.intellij.ide.sharing.ui;

import com.intellij.ide.licensing.dialog.PanelType;

import javax.swing.JPanel;

/** A panel of the licence dialog, of its kind, showing its model. */
abstract class BasePanel<T> extends JPanel {
  protected final PanelType type;
  protected final T model;

  /**
   * The key parts are not kept; only the panel type and model are held.
   */
  BasePanel(char keyHigh, short keyMid, PanelType type, int keyLow, T model) {
    this.type = type;
    this.model = model;
  }

  abstract void setup(long key);
}
