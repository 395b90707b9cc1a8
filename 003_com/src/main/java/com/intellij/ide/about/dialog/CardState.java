package com.intellij.ide.about.dialog;

/** The state a card of the account dialog is in. */
public final class CardState {
}
