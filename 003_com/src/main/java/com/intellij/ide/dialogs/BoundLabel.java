package com.intellij.ide.dialogs;

import com.intellij.ide.about.dialog.ValueHolder;

import javax.swing.JLabel;

/** A label of a card bound to a value of the card's model. */
public class BoundLabel extends JLabel {
  final ValueHolder holder;

  /**
   * The key is not stored; the label keeps only the holder it follows.
   */
  public BoundLabel(ValueHolder holder, long key) {
    this.holder = holder;
  }
}
