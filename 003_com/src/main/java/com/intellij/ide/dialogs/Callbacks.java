package com.intellij.ide.dialogs;

/** What a dialog of the account UI calls back when the user acts. */
public interface Callbacks {
}
