package com.intellij.ide.gdpr.dialog;

import com.intellij.ui.components.JBTextField;

import javax.swing.JButton;
import javax.swing.JEditorPane;

/** Follows the submission of the consent panel's code: its text, field and button; registered through the hidden look-up. */
final class SubmitListener {
  final StatisticsConsentPanel owner;
  final JEditorPane text;
  final JBTextField field;
  final JButton button;

  SubmitListener(StatisticsConsentPanel owner, JEditorPane text, JBTextField field, JButton button) {
    this.owner = owner;
    this.text = text;
    this.field = field;
    this.button = button;
  }
}
