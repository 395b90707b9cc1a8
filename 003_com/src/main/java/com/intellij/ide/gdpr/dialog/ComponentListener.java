package com.intellij.ide.gdpr.dialog;

/** A listener the consent panel registers through the hidden member look-up; what it is told is hidden with it. */
final class ComponentListener {
  final StatisticsConsentPanel owner;

  ComponentListener(StatisticsConsentPanel owner) {
    this.owner = owner;
  }
}
