package com.intellij.ide.dialogs;

/** The "remember my choice" option of a confirmation dialog. */
public interface RememberAction {
}
