package com.intellij.ide.gdpr.dialog;

import com.intellij.ui.components.JBTextField;

import java.awt.event.KeyAdapter;

/**
 * Listens to the keys typed in the code field of a {@link StatisticsConsentPanel}. What a key leads to is reached
 * through the hidden member look-up, so a key does nothing here.
 */
final class KeyListenerImpl extends KeyAdapter {
  final StatisticsConsentPanel owner;
  final JBTextField field;

  KeyListenerImpl(StatisticsConsentPanel owner, JBTextField field) {
    this.owner = owner;
    this.field = field;
  }
}
