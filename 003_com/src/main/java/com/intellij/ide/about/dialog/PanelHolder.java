package com.intellij.ide.about.dialog;

/** Holds the panels of a card as they were when it was last shown. */
public interface PanelHolder {
}
