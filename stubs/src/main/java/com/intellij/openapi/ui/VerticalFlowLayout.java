// Stand-in for the platform's VerticalFlowLayout: lays the components out one under the other, each as wide as the
// container, from the top (or centred or from the bottom).
package com.intellij.openapi.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalFlowLayout implements LayoutManager {
  public static final int TOP = 0;
  public static final int MIDDLE = 1;
  public static final int BOTTOM = 2;

  private final int myAlignment;
  private final int myHGap;
  private final int myVGap;
  private final boolean myHFill;
  private final boolean myVFill;

  public VerticalFlowLayout() {
    this(TOP);
  }

  public VerticalFlowLayout(int alignment) {
    this(alignment, 0, 0);
  }

  /** From the top, with the gaps at the sides and between the components. */
  public VerticalFlowLayout(int hGap, int vGap) {
    this(TOP, hGap, vGap);
  }

  public VerticalFlowLayout(int alignment, int hGap, int vGap) {
    this(alignment, hGap, vGap, true, false);
  }

  /** hFill: each component as wide as the container (else its preferred width); vFill: the last one takes the height left. */
  public VerticalFlowLayout(int alignment, int hGap, int vGap, boolean hFill, boolean vFill) {
    myAlignment = alignment;
    myHGap = hGap;
    myVGap = vGap;
    myHFill = hFill;
    myVFill = vFill;
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {
  }

  @Override
  public void removeLayoutComponent(Component comp) {
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    Insets insets = parent.getInsets();
    int width = 0;
    int height = 0;
    int visible = 0;
    for (Component component : parent.getComponents()) {
      if (!component.isVisible()) continue;
      Dimension size = component.getPreferredSize();
      width = Math.max(width, size.width);
      height += size.height;
      visible++;
    }
    height += Math.max(0, visible - 1) * myVGap;
    return new Dimension(width + 2 * myHGap + insets.left + insets.right, height + insets.top + insets.bottom);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return preferredLayoutSize(parent);
  }

  @Override
  public void layoutContainer(Container parent) {
    Insets insets = parent.getInsets();
    int width = parent.getWidth() - insets.left - insets.right - 2 * myHGap;
    int free = parent.getHeight() - preferredLayoutSize(parent).height;
    int y = insets.top + (myAlignment == MIDDLE ? free / 2 : myAlignment == BOTTOM ? free : 0);
    Component last = null;
    for (Component component : parent.getComponents()) {
      if (component.isVisible()) last = component;
    }
    for (Component component : parent.getComponents()) {
      if (!component.isVisible()) continue;
      Dimension size = component.getPreferredSize();
      int height = myVFill && component == last ? Math.max(size.height, parent.getHeight() - insets.bottom - y) : size.height;
      component.setBounds(insets.left + myHGap, y, myHFill ? width : Math.min(width, size.width), height);
      y += height + myVGap;
    }
  }
}
