package com.intellij.ide.gdpr.dialog;

/** Told each card the consent dialog moves to. */
@FunctionalInterface
interface StateListener {
  void stateChanged(CardId state);
}
