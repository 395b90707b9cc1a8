// Stand-in for the platform's CheckboxTree: a Swing tree whose nodes carry check boxes (CheckedTreeNode); setting a
// node's state sets its descendants' too.
package com.intellij.ui;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

public class CheckboxTree extends JTree {
  /** Checks or unchecks the node and every node under it. */
  public void setNodeState(CheckedTreeNode node, boolean checked) {
    setState(node, checked);
    repaint();
  }

  private static void setState(TreeNode node, boolean checked) {
    if (node instanceof CheckedTreeNode checkedNode) checkedNode.setChecked(checked);
    for (int i = 0; i < node.getChildCount(); i++) setState(node.getChildAt(i), checked);
  }
}
