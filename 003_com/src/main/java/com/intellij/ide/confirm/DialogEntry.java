package com.intellij.ide.confirm;

/** One dialog a remote client lists, with the presenter that shows it; read through the hidden member look-up. */
public interface DialogEntry {
}
