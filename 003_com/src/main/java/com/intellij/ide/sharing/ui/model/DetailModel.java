package com.intellij.ide.sharing.ui.model;

/** The model of a detail card of the account dialog: the entries it shows. */
public interface DetailModel {
}
