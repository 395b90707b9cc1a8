// Stand-in for the GUI designer runtime's GridLayoutManager: lays components out in a grid by their GridConstraints;
// the work is handed to a Swing GridBagLayout (a cell that wants to grow gets the free room, spacers fill it).
package com.intellij.uiDesigner.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager2;

public final class GridLayoutManager implements LayoutManager2 {
  private final GridBagLayout myLayout = new GridBagLayout();
  private final int myRowCount;
  private final int myColumnCount;
  private final Insets myMargin;
  private final int myHGap;
  private final int myVGap;

  public GridLayoutManager(int rowCount, int columnCount) {
    this(rowCount, columnCount, new Insets(0, 0, 0, 0), -1, -1);
  }

  public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap) {
    this(rowCount, columnCount, margin, hGap, vGap, false, false);
  }

  public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap,
                           boolean sameSizeHorizontally, boolean sameSizeVertically) {
    myRowCount = rowCount;
    myColumnCount = columnCount;
    myMargin = margin == null ? new Insets(0, 0, 0, 0) : margin;
    myHGap = hGap < 0 ? 5 : hGap;
    myVGap = vGap < 0 ? 5 : vGap;
  }

  @Override
  public void addLayoutComponent(Component comp, Object constraints) {
    if (!(constraints instanceof GridConstraints c)) {
      throw new IllegalArgumentException("GridConstraints expected: " + constraints);
    }
    GridBagConstraints g = new GridBagConstraints();
    g.gridx = c.getColumn();
    g.gridy = c.getRow();
    g.gridwidth = c.getColSpan();
    g.gridheight = c.getRowSpan();
    g.weightx = (c.getHSizePolicy() & GridConstraints.SIZEPOLICY_WANT_GROW) != 0 || comp instanceof Spacer && c.getHSizePolicy() != 0 ? 1 : 0;
    g.weighty = (c.getVSizePolicy() & GridConstraints.SIZEPOLICY_WANT_GROW) != 0 || comp instanceof Spacer && c.getVSizePolicy() != 0 ? 1 : 0;
    g.fill = switch (c.getFill()) {
      case GridConstraints.FILL_HORIZONTAL -> GridBagConstraints.HORIZONTAL;
      case GridConstraints.FILL_VERTICAL -> GridBagConstraints.VERTICAL;
      case GridConstraints.FILL_BOTH -> GridBagConstraints.BOTH;
      default -> GridBagConstraints.NONE;
    };
    g.anchor = anchor(c.getAnchor());
    g.insets = new Insets(c.getRow() == 0 ? myMargin.top : myVGap / 2, (c.getColumn() == 0 ? myMargin.left : myHGap / 2) + c.getIndent() * 10,
                          c.getRow() + c.getRowSpan() >= myRowCount ? myMargin.bottom : myVGap / 2,
                          c.getColumn() + c.getColSpan() >= myColumnCount ? myMargin.right : myHGap / 2);
    if (c.myPreferredSize.width >= 0 || c.myPreferredSize.height >= 0) {
      Dimension preferred = comp.getPreferredSize();
      comp.setPreferredSize(new Dimension(c.myPreferredSize.width >= 0 ? c.myPreferredSize.width : preferred.width,
                                          c.myPreferredSize.height >= 0 ? c.myPreferredSize.height : preferred.height));
    }
    myLayout.addLayoutComponent(comp, g);
  }

  private static int anchor(int anchor) {
    boolean north = (anchor & GridConstraints.ANCHOR_NORTH) != 0;
    boolean south = (anchor & GridConstraints.ANCHOR_SOUTH) != 0;
    boolean east = (anchor & GridConstraints.ANCHOR_EAST) != 0;
    boolean west = (anchor & GridConstraints.ANCHOR_WEST) != 0;
    if (north) return west ? GridBagConstraints.NORTHWEST : east ? GridBagConstraints.NORTHEAST : GridBagConstraints.NORTH;
    if (south) return west ? GridBagConstraints.SOUTHWEST : east ? GridBagConstraints.SOUTHEAST : GridBagConstraints.SOUTH;
    if (west) return GridBagConstraints.WEST;
    if (east) return GridBagConstraints.EAST;
    return GridBagConstraints.CENTER;
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {
  }

  @Override
  public void removeLayoutComponent(Component comp) {
    myLayout.removeLayoutComponent(comp);
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    return myLayout.preferredLayoutSize(parent);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return myLayout.minimumLayoutSize(parent);
  }

  @Override
  public Dimension maximumLayoutSize(Container target) {
    return myLayout.maximumLayoutSize(target);
  }

  @Override
  public float getLayoutAlignmentX(Container target) {
    return myLayout.getLayoutAlignmentX(target);
  }

  @Override
  public float getLayoutAlignmentY(Container target) {
    return myLayout.getLayoutAlignmentY(target);
  }

  @Override
  public void invalidateLayout(Container target) {
    myLayout.invalidateLayout(target);
  }

  @Override
  public void layoutContainer(Container parent) {
    myLayout.layoutContainer(parent);
  }
}
