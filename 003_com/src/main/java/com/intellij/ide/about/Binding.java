package com.intellij.ide.about;

/** Links a dialog card's descriptor to the account asset it shows. */
public interface Binding {
}
