package com.intellij.ide.sharing.ui.detail;

import com.intellij.ide.dialogs.CardOwner;

import javax.swing.JPanel;

/** A panel of a detail card, for the card it is on, showing its model. */
abstract class BasePanel<T> extends JPanel {
  protected final CardOwner card;
  protected final T model;

  /**
   * The key parts are not kept; only the card and the model are held.
   */
  BasePanel(char keyHigh, short keyMid, CardOwner card, int keyLow, T model) {
    this.card = card;
    this.model = model;
  }

  abstract void onInit(long key);
}
