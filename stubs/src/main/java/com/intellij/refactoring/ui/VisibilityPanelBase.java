// Stand-in for the platform's VisibilityPanelBase: the control a refactoring dialog chooses a member's visibility with.
package com.intellij.refactoring.ui;

import javax.swing.JPanel;

public abstract class VisibilityPanelBase<V> extends JPanel {
  public abstract V getVisibility();

  public abstract void setVisibility(V visibility);
}
