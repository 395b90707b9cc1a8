package com.intellij.ide.confirm;

/** Identifies an account dialog a {@link ConfirmPresenter} shows. */
public interface Descriptor {
}
