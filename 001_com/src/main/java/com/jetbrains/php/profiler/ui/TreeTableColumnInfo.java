package com.jetbrains.php.profiler.ui;

import com.intellij.ui.treeStructure.treetable.TreeTableModel;
import com.intellij.util.ui.ColumnInfo;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

/**
 * The tree column of a profiler tree table: its cells are the nodes' objects, drawn by the tree, and its rows sort by
 * the order of those objects.
 */
public abstract class TreeTableColumnInfo<E> extends ColumnInfo<ProfilerTreeNode<E>, E> {
  protected TreeTableColumnInfo(String name) {
    super(name);
  }

  @Override
  public E valueOf(ProfilerTreeNode<E> node) {
    return node.getObject();
  }

  @Override
  public Class<?> getColumnClass() {
    // TreeTable draws the column of class TreeTableModel as the tree.
    return TreeTableModel.class;
  }

  /** The order of the nodes' objects. */
  public abstract @Nullable Comparator<E> getAspectComparator();

  @Override
  public @Nullable Comparator<ProfilerTreeNode<E>> getComparator() {
    Comparator<E> aspectComparator = getAspectComparator();
    // No aspect order means the column does not sort; nodes that hold no object come first.
    return aspectComparator == null ? null : Comparator.comparing(ProfilerTreeNode::getObject, Comparator.nullsFirst(aspectComparator));
  }
}
