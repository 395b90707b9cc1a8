// Stand-in for the platform's Tree: a JTree (the platform's adds its own painting and speed search).
package com.intellij.ui.treeStructure;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public class Tree extends JTree {
  public Tree() {
    this(new DefaultTreeModel(new DefaultMutableTreeNode()));
  }

  public Tree(TreeNode root) {
    super(root);
  }

  public Tree(TreeModel model) {
    super(model);
  }

  /** Whether the tree's model is still loading its nodes (never: the stand-in models load at once). */
  public boolean isEmpty() {
    TreeModel model = getModel();
    return model == null || model.getRoot() == null || !isRootVisible() && model.getChildCount(model.getRoot()) == 0;
  }
}
