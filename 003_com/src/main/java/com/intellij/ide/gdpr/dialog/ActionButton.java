package com.intellij.ide.gdpr.dialog;

import javax.swing.JButton;

/** An icon button of the consent panel's action row. */
final class ActionButton extends JButton {
  final StatisticsConsentPanel owner;

  ActionButton(StatisticsConsentPanel owner) {
    this.owner = owner;
  }
}
