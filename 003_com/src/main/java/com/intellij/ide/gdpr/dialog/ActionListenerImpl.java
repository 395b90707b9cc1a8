package com.intellij.ide.gdpr.dialog;

/** A listener the consent panel registers through the hidden member look-up; what it is told is hidden with it. */
final class ActionListenerImpl {
  final StatisticsConsentPanel owner;

  ActionListenerImpl(StatisticsConsentPanel owner) {
    this.owner = owner;
  }
}
