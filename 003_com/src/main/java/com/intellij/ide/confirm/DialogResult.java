package com.intellij.ide.confirm;

/** How an account dialog was closed, as its presenter reports it. */
public interface DialogResult {
}
