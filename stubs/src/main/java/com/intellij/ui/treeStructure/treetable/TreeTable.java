// Stand-in for the platform's TreeTable: a table whose rows are the shown nodes of a tree (a node's children show
// once it is expanded) and whose first column draws the tree; the other columns show the model's values of each node.
package com.intellij.ui.treeStructure.treetable;

import com.intellij.ui.table.JBTable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class TreeTable extends JBTable {
  private final JTree myTree = new JTree();
  private TreeTableModel myTableModel;

  public TreeTable(TreeTableModel model) {
    myTree.addTreeExpansionListener(new TreeExpansionListener() {
      @Override
      public void treeExpanded(TreeExpansionEvent event) {
        rowsChanged();
      }

      @Override
      public void treeCollapsed(TreeExpansionEvent event) {
        rowsChanged();
      }
    });
    setModel(model);
  }

  public void setModel(TreeTableModel model) {
    myTableModel = model;
    myTree.setModel(model);
    model.setTree(myTree);
    model.addTreeModelListener(new TreeModelListener() {
      @Override
      public void treeNodesChanged(TreeModelEvent e) {
        rowsChanged();
      }

      @Override
      public void treeNodesInserted(TreeModelEvent e) {
        rowsChanged();
      }

      @Override
      public void treeNodesRemoved(TreeModelEvent e) {
        rowsChanged();
      }

      @Override
      public void treeStructureChanged(TreeModelEvent e) {
        rowsChanged();
      }
    });
    super.setModel(new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return myTree.getRowCount();
      }

      @Override
      public int getColumnCount() {
        return model.getColumnCount();
      }

      @Override
      public String getColumnName(int column) {
        return model.getColumnName(column);
      }

      @Override
      public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
      }

      @Override
      public Object getValueAt(int row, int column) {
        TreePath path = myTree.getPathForRow(row);
        return path == null ? null : model.getValueAt(path.getLastPathComponent(), column);
      }
    });
  }

  private void rowsChanged() {
    if (getModel() instanceof AbstractTableModel tableModel) tableModel.fireTableDataChanged();
  }

  public TreeTableModel getTableModel() {
    return myTableModel;
  }

  public JTree getTree() {
    return myTree;
  }

  public void setRootVisible(boolean visible) {
    myTree.setRootVisible(visible);
    rowsChanged();
  }

  public void setTreeCellRenderer(TreeCellRenderer renderer) {
    myTree.setCellRenderer(renderer);
  }

  /** The first column draws the row's node as the tree's renderer does; the others as the table's. */
  @Override
  public TableCellRenderer getCellRenderer(int row, int column) {
    if (convertColumnIndexToModel(column) != 0) return super.getCellRenderer(row, column);
    return (JTable table, Object value, boolean selected, boolean focused, int r, int c) -> {
      TreePath path = myTree.getPathForRow(convertRowIndexToModel(r));
      Object node = path == null ? null : path.getLastPathComponent();
      Component component = myTree.getCellRenderer().getTreeCellRendererComponent(
        myTree, node, selected, path != null && myTree.isExpanded(path), node != null && myTree.getModel().isLeaf(node), r, focused);
      return component;
    };
  }
}
