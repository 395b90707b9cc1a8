// Stand-in for the platform's CheckboxTree: a Swing tree whose nodes carry check boxes (CheckedTreeNode); setting a
// node's state sets its descendants' too.
package com.intellij.ui;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

public class CheckboxTree extends JTree {
  private final java.util.List<CheckboxTreeListener> myListeners = new java.util.ArrayList<>();

  public CheckboxTree() {
  }

  /** A tree of the root's nodes, drawn by the renderer. */
  public CheckboxTree(CheckboxTreeCellRenderer renderer, CheckedTreeNode root) {
    super(root);
    setCellRenderer(renderer);
  }

  public void addCheckboxTreeListener(CheckboxTreeListener listener) {
    myListeners.add(listener);
  }

  /** Checks or unchecks the node and every node under it, then tells the listeners. */
  public void setNodeState(CheckedTreeNode node, boolean checked) {
    setState(node, checked);
    repaint();
    for (CheckboxTreeListener listener : myListeners) listener.nodeStateChanged(node);
  }

  /** Draws a node as its check box followed by the text the subclass puts in the text renderer. */
  public static class CheckboxTreeCellRenderer extends javax.swing.JPanel implements javax.swing.tree.TreeCellRenderer {
    private final javax.swing.JCheckBox myCheckbox = new javax.swing.JCheckBox();
    private final SimpleColoredComponent myTextRenderer = new SimpleColoredComponent();

    public CheckboxTreeCellRenderer() {
      super(new java.awt.BorderLayout());
      add(myCheckbox, java.awt.BorderLayout.WEST);
      add(myTextRenderer, java.awt.BorderLayout.CENTER);
    }

    public SimpleColoredComponent getTextRenderer() {
      return myTextRenderer;
    }

    public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    }

    @Override
    public final java.awt.Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                                 boolean leaf, int row, boolean hasFocus) {
      myCheckbox.setSelected(value instanceof CheckedTreeNode node && node.isChecked());
      myTextRenderer.clear();
      customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
      return this;
    }
  }

  private static void setState(TreeNode node, boolean checked) {
    if (node instanceof CheckedTreeNode checkedNode) checkedNode.setChecked(checked);
    for (int i = 0; i < node.getChildCount(); i++) setState(node.getChildAt(i), checked);
  }
}
