// Stand-in for the platform's ScrollPaneFactory: scroll panes around components.
package com.intellij.ui;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import java.awt.Component;

public final class ScrollPaneFactory {
  private ScrollPaneFactory() {
  }

  public static JScrollPane createScrollPane(Component view) {
    return createScrollPane(view, false);
  }

  public static JScrollPane createScrollPane(Component view, boolean withoutBorder) {
    // A plain JScrollPane here, unlike the platform's JBScrollPane.
    JScrollPane pane = new JScrollPane(view);
    if (withoutBorder) pane.setBorder(BorderFactory.createEmptyBorder());
    return pane;
  }

  /** A scroll pane over the view with the given scroll bar policies. */
  public static JScrollPane createScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
    return new JScrollPane(view, vsbPolicy, hsbPolicy);
  }
}
