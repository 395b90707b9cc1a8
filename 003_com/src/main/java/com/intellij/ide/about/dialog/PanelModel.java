package com.intellij.ide.about.dialog;

/** The model of one panel of a card. */
public interface PanelModel {
}
