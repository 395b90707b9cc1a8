package com.intellij.ide.dialogs;

/** The start-up dialogs of the product the IDE is; shown through the hidden member look-up. */
final class ProductDialogs {
}
