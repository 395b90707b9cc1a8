package com.intellij.ide.gdpr.dialog;

/** The state of the consent dialog a panel shows; read through the hidden member look-up. */
final class DialogState {
}
