package com.intellij.ide.about.dialog;

/** What the account dialog knows of the connection to the account: read through the hidden member look-up. */
public interface ConnectionInfo {
}
