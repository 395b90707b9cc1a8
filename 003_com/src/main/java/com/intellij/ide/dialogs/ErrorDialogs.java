package com.intellij.ide.dialogs;

import com.intellij.ide.confirm.ConfirmPresenter;

/** The presenter of the account dialogs used when no remote client presents them. */
public interface ErrorDialogs extends ConfirmPresenter {
}
