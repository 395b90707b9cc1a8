package com.intellij.ide.about.dialog;

/** What happened on a card, with the value ({@code T}) it concerns. */
public final class CardEvent<T> {
}
