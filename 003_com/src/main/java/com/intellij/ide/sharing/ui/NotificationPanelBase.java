package com.intellij.ide.sharing.ui;

import com.intellij.ide.about.dialog.BannerModel;

import javax.swing.JPanel;

/** A panel of the account dialog that shows what its model holds; subclasses build their components. */
abstract class NotificationPanelBase<T extends BannerModel> extends JPanel {
  protected final T model;

  /**
   * Unchecked cast: a model of the wrong subtype fails only where a subclass uses it as T.
   */
  @SuppressWarnings("unchecked")
  NotificationPanelBase(long key, BannerModel model) {
    this.model = (T)model;
  }

  abstract void initComponents(long seed);
}
