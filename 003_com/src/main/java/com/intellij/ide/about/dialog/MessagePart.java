package com.intellij.ide.about.dialog;

/** One part of a card's message. */
public interface MessagePart {
}
