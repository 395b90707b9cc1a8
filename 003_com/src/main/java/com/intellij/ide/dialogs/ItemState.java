package com.intellij.ide.dialogs;

/** The state the items of a remote proxy are shown in. */
public interface ItemState {
}
