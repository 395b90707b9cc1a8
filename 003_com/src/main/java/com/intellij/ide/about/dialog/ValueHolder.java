package com.intellij.ide.about.dialog;

/** A value of a card's model that a {@link com.intellij.ide.dialogs.BoundLabel} shows and follows. */
public interface ValueHolder {
}
