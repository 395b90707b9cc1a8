package com.intellij.ide.dialogs;

/** Where an action of the account dialog runs: the dialog's shared context. */
public interface ActionContext {
}
