package com.intellij.ide.gdpr.dialog;

/** Tells whether a feature of the consent panel can be used; asked through the hidden member look-up. */
interface SupportChecker {
}
