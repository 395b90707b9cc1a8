// Stand-in for the platform's ui.tree.TreeUtil: walking a Swing tree's nodes, their paths, selecting and expanding.
package com.intellij.util.ui.tree;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TreeUtil {
  private TreeUtil() {
  }

  @FunctionalInterface
  public interface Traverse {
    /** Returns false to stop the walk. */
    boolean accept(Object node);
  }

  /** Visits the node and then its descendants depth first; false if the visitor stopped the walk. */
  public static boolean traverse(TreeNode node, Traverse traverse) {
    if (!traverse.accept(node)) return false;
    for (int i = 0; i < node.getChildCount(); i++) {
      if (!traverse(node.getChildAt(i), traverse)) return false;
    }
    return true;
  }

  /** A traverser over the node and its descendants (a node's children in their order). */
  public static com.intellij.util.containers.JBTreeTraverser<TreeNode> treeNodeTraverser(TreeNode root) {
    return new com.intellij.util.containers.JBTreeTraverser<>(root, node -> {
      List<TreeNode> children = new ArrayList<>();
      for (int i = 0; i < node.getChildCount(); i++) children.add(node.getChildAt(i));
      return children;
    });
  }

  /** The path from the root down to the node. */
  public static TreePath getPath(TreeNode root, TreeNode node) {
    List<TreeNode> nodes = new ArrayList<>();
    for (TreeNode n = node; n != null; n = n.getParent()) {
      nodes.add(n);
      if (n == root) break;
    }
    Collections.reverse(nodes);
    return new TreePath(nodes.toArray());
  }

  public static void selectPath(JTree tree, TreePath path) {
    tree.setSelectionPath(path);
    tree.scrollPathToVisible(path);
  }

  /** Expands the tree's rows down to the depth given. */
  public static void expand(JTree tree, int levels) {
    for (int row = 0; row < tree.getRowCount(); row++) {
      TreePath path = tree.getPathForRow(row);
      if (path != null && path.getPathCount() <= levels) tree.expandRow(row);
    }
  }
}
