package com.intellij.ide.dialogs;

/** The start-up dialogs of another product's licence; shown through the hidden member look-up. */
final class DialogManager {
}
