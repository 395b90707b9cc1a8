package com.intellij.ide.about.dialog;

/** The model of a panel of links that reloads its items when told to. */
public interface LinksPanelListener extends PanelModel {
  void reloadItems();

  /** The panel's action (its OK button): reload the items. */
  default void performAction() {
    reloadItems();
  }
}
