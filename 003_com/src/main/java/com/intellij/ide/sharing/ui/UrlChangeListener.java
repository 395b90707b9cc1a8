package com.intellij.ide.sharing.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Listens to the link field of an {@link InvitePanel}. What a change leads to (the panel's buttons) is reached
 * through the hidden member look-up, so a change does nothing here.
 */
final class UrlChangeListener implements DocumentListener {
  final InvitePanel panel;

  UrlChangeListener(InvitePanel panel) {
    this.panel = panel;
  }

  /**
   * All three callbacks are empty, so an insert, a removal or an attribute change of the field has
   * no effect here.
   */
  @Override
  public void insertUpdate(DocumentEvent e) {
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
  }

  @Override
  public void changedUpdate(DocumentEvent e) {
  }
}
