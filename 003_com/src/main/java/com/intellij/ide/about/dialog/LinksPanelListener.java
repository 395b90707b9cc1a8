package com.intellij.ide.about.dialog;

/** A panel of links that reloads its items when told to. */
public interface LinksPanelListener {
  void reloadItems();
}
