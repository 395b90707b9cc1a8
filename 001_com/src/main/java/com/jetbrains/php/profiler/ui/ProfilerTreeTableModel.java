package com.jetbrains.php.profiler.ui;

import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns;
import com.intellij.util.ui.ColumnInfo;

import java.util.Comparator;

import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.Nullable;

/**
 * The model of a profiler tree table: a tree of profiler nodes with a column per ColumnInfo.
 */
public class ProfilerTreeTableModel extends ListTreeTableModelOnColumns {
  public ProfilerTreeTableModel(TreeNode root, ColumnInfo[] columns) {
    super(root, columns);
  }

  /** The order a column sorts its rows in, or null for a column that does not sort. */
  protected @Nullable Comparator getComparator(int column) {
    // Subclasses return a comparator for their sortable columns; by default no column sorts.
    return null;
  }
}
