package com.intellij.ide.dialogs;

/** An action a card of the account dialog takes. */
public interface Action2 {
}
