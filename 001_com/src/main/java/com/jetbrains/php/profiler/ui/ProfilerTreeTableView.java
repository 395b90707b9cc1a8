package com.jetbrains.php.profiler.ui;

import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.util.ui.ColumnInfo;
import com.jetbrains.php.profiler.ui.xmodel.presenter.ProfilerNodePresenter;
import com.jetbrains.php.profiler.xdebug.model2.XCall;
import com.jetbrains.php.profiler.xdebug.model2.XCallable;

import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

/**
 * A profiler tree table: the tree of calls or callables in its first column, each other cell drawn by its column's
 * renderer for the row's node.
 */
public class ProfilerTreeTableView extends TreeTable {
  public ProfilerTreeTableView(@NotNull ProfilerTreeTableModel model) {
    super(model);
  }

  /**
   * Sets the tree up again for a new model: its root shown without a handle, a node drawn as its call or callable,
   * one row selected at a time.
   */
  protected void onModelUpdated() {
    // Top-level nodes get no handles, while the root row itself is shown.
    getTree().setShowsRootHandles(false);
    getTree().setRootVisible(true);
    setTreeCellRenderer(new ColoredTreeCellRenderer() {
      @Override
      public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                        boolean hasFocus) {
        // Only XCallable and XCall objects are drawn; any other node, or a value that is not a
        // tree node, leaves the cell empty.
        Object object = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode)value).getUserObject() : null;
        if (object instanceof XCallable) ProfilerNodePresenter.computePresentation(this, (XCallable)object);
        else if (object instanceof XCall) ProfilerNodePresenter.computePresentation(this, (XCall)object);
      }
    });
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }

  @Override
  @SuppressWarnings("unchecked")
  public TableCellRenderer getCellRenderer(int row, int column) {
    // Columns can be moved and rows sorted, so both indexes are turned into model indexes first.
    int modelColumn = convertColumnIndexToModel(column);
    TreePath path = getTree().getPathForRow(convertRowIndexToModel(row));
    // Column 0 is the tree, which the table draws itself. A row with no tree path, or a column
    // without its own renderer, gets the default renderer.
    if (modelColumn > 0 && path != null) {
      ColumnInfo info = ((ProfilerTreeTableModel)getTableModel()).getColumnInfos()[modelColumn];
      TableCellRenderer renderer = info.getRenderer(path.getLastPathComponent());
      if (renderer != null) return renderer;
    }
    return super.getCellRenderer(row, column);
  }
}
