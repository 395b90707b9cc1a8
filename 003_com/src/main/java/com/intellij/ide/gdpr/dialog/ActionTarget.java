package com.intellij.ide.gdpr.dialog;

/** What the consent panel is opened for; the kinds are named through hidden strings. */
public enum ActionTarget {
}
