package com.intellij.ide.dialogs;

/** The card (page) of the account dialog a panel belongs to; the cards are named through hidden strings. */
public enum CardOwner {
}
