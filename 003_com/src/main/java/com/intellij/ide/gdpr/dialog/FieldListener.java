package com.intellij.ide.gdpr.dialog;

import com.intellij.ui.components.JBTextField;

/** Follows the code field of the consent panel for the panel; what it does is reached through the hidden member look-up. */
final class FieldListener {
  final StatisticsConsentPanel owner;
  final JBTextField field;

  FieldListener(StatisticsConsentPanel owner, JBTextField field) {
    this.owner = owner;
    this.field = field;
  }
}
