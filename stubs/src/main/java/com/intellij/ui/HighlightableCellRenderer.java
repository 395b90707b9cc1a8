// Stand-in for the platform's HighlightableCellRenderer: a tree cell renderer (a label) that shows a node's text.
package com.intellij.ui;

import javax.swing.tree.DefaultTreeCellRenderer;

public class HighlightableCellRenderer extends DefaultTreeCellRenderer {
}
