package com.intellij.ide.gdpr.dialog;

import com.intellij.ide.gdpr.Consent;

import javax.swing.JPanel;

/** The part of the consent panel that shows the consent asked for. */
final class ConsentHolder extends JPanel {
  final Consent consent;

  ConsentHolder(Consent consent, long key) {
    this.consent = consent;
    // Not opaque, so the consent panel's background shows through.
    setOpaque(false);
  }
}
