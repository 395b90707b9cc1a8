// Stand-in for the platform's JBList: a Swing list whose items may show in full when hovered (expandable).
package com.intellij.ui.components;

import javax.swing.JList;
import javax.swing.ListModel;

public class JBList<E> extends JList<E> {
  private boolean expandableItemsEnabled;

  private boolean myPaintBusy;
  private String myEmptyText = "";

  public JBList() {
  }

  public JBList(ListModel<E> model) {
    super(model);
  }

  /** Whether the list shows that it is busy (loading its items). */
  public void setPaintBusy(boolean paintBusy) {
    // Only stored here; the platform's list paints a busy sign.
    myPaintBusy = paintBusy;
  }

  /** The text the list shows while it has no items. */
  public void setEmptyText(String text) {
    myEmptyText = text;
  }

  public void setExpandableItemsEnabled(boolean enabled) {
    expandableItemsEnabled = enabled;
  }
}
