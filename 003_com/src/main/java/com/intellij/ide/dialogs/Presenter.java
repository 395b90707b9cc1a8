package com.intellij.ide.dialogs;

/** Presents what a confirmation dialog asks and applies the user's answer. */
public interface Presenter {
}
