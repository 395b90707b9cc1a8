package com.jetbrains.php.profiler.ui;

import com.intellij.util.ui.ColumnInfo;

/**
 * A column of a profiler tree table whose cells get the row's node itself (their renderers read the node's call or
 * callable).
 */
public abstract class ProfilerTreeNodeColumnInfo<E> extends ColumnInfo<ProfilerTreeNode<E>, ProfilerTreeNode<E>> {
  protected ProfilerTreeNodeColumnInfo(String name) {
    super(name);
  }

  @Override
  public ProfilerTreeNode<E> valueOf(ProfilerTreeNode<E> node) {
    // The cell value is the node itself, so renderers can read any part of it.
    return node;
  }
}
