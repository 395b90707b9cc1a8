// Stand-in for the platform's SliceUsageCellRendererBase: draws a slice node (a SliceUsage) as coloured text.
package com.intellij.slicer;

import com.intellij.ui.ColoredTreeCellRenderer;

import javax.swing.JTree;

public abstract class SliceUsageCellRendererBase extends ColoredTreeCellRenderer {
  public abstract void customizeCellRendererFor(SliceUsage sliceUsage);

  @Override
  public void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    if (value instanceof SliceUsage usage) customizeCellRendererFor(usage);
  }
}
