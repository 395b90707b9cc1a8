package com.intellij.ide.gdpr.dialog;

/** Names a card of the account dialog; the cards are named through hidden strings. */
public enum CardId {
}
