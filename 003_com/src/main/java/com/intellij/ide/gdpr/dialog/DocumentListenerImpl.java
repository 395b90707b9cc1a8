package com.intellij.ide.gdpr.dialog;

import com.intellij.ui.components.JBTextField;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Listens to the code field of a {@link StatisticsConsentPanel}. What a change leads to is reached through the hidden
 * member look-up, so a change does nothing here.
 */
final class DocumentListenerImpl implements DocumentListener {
  final StatisticsConsentPanel owner;
  final JBTextField field;

  DocumentListenerImpl(StatisticsConsentPanel owner, JBTextField field) {
    this.owner = owner;
    this.field = field;
  }

  @Override
  public void insertUpdate(DocumentEvent e) {
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
  }

  /**
   * This fires only for attribute changes; plain-text field edits arrive through insertUpdate and
   * removeUpdate.
   */
  @Override
  public void changedUpdate(DocumentEvent e) {
  }
}
