// Stand-in for the platform's SimpleTree: a Tree over SimpleNodes (the user objects of its model's
// DefaultMutableTreeNodes, or the model's nodes themselves). It shows each node's presentation and tells the
// selected node (handleSelection) and the node double-clicked or entered (handleDoubleClickOrEnter).
package com.intellij.ui.treeStructure;

import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.AbstractAction;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class SimpleTree extends Tree {
  private int myMinHeightInRows = 5;

  public SimpleTree() {
    init();
  }

  public SimpleTree(TreeModel model) {
    super(model);
    init();
  }

  private void init() {
    setRootVisible(false);
    setShowsRootHandles(true);
    setCellRenderer(new DefaultTreeCellRenderer() {
      @Override
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                    boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        SimpleNode node = getNodeFor(value);
        if (node != null) {
          setText(node.getName());
          if (node.getIcon() != null) setIcon(node.getIcon());
        }
        return this;
      }
    });
    addTreeSelectionListener(e -> {
      SimpleNode node = getSelectedNode();
      if (node != null) node.handleSelection(this);
    });
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() != 2 || e.getButton() != MouseEvent.BUTTON1) return;
        TreePath path = getPathForLocation(e.getX(), e.getY());
        SimpleNode node = path == null ? null : getNodeFor(path.getLastPathComponent());
        if (node != null) node.handleDoubleClickOrEnter(SimpleTree.this, e);
      }
    });
    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "simpleTree.enter");
    getActionMap().put("simpleTree.enter", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        SimpleNode node = getSelectedNode();
        if (node != null) node.handleDoubleClickOrEnter(SimpleTree.this, null);
      }
    });
  }

  /** The node a model node shows: the SimpleNode itself or the user object of a DefaultMutableTreeNode. */
  public static SimpleNode getNodeFor(Object value) {
    if (value instanceof SimpleNode node) return node;
    if (value instanceof DefaultMutableTreeNode treeNode && treeNode.getUserObject() instanceof SimpleNode node) return node;
    return null;
  }

  public SimpleNode getNodeFor(TreePath path) {
    return path == null ? null : getNodeFor(path.getLastPathComponent());
  }

  public SimpleNode getSelectedNode() {
    return getNodeFor(getSelectionPath());
  }

  public void setMinSizeInRows(int rows) {
    myMinHeightInRows = rows;
    setVisibleRowCount(Math.max(getVisibleRowCount(), rows));
  }

  public int getMinSizeInRows() {
    return myMinHeightInRows;
  }

  /** Passes the node's double-click handling as if it were double-clicked (the event may be null). */
  public void handleDoubleClickOrEnter(SimpleNode node, InputEvent event) {
    node.handleDoubleClickOrEnter(this, event);
  }
}
