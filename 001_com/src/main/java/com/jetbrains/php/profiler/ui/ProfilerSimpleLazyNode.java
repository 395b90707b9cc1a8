package com.jetbrains.php.profiler.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A profiler tree node whose children are made from the model the first time they are asked for, so a large snapshot's
 * tree is built only as far as it is expanded.
 */
public abstract class ProfilerSimpleLazyNode<E> extends ProfilerTreeNode<E> {
  private boolean myChildrenLoaded;

  protected ProfilerSimpleLazyNode(@Nullable E object) {
    super(object);
  }

  protected abstract void appendChildren(@NotNull Collection<MutableTreeNode> children);

  private void loadChildren() {
    if (myChildrenLoaded) return;
    // Set before loading: add() reads getChildCount, which would otherwise start loading again
    // without end.
    myChildrenLoaded = true;
    List<MutableTreeNode> children = new ArrayList<>();
    appendChildren(children);
    // Children are collected first, so if appendChildren throws, the node stays loaded with no
    // children.
    for (MutableTreeNode child : children) add(child);
  }

  @Override
  public int getChildCount() {
    loadChildren();
    return super.getChildCount();
  }

  @Override
  public TreeNode getChildAt(int index) {
    loadChildren();
    return super.getChildAt(index);
  }

  @Override
  public int getIndex(TreeNode child) {
    loadChildren();
    return super.getIndex(child);
  }

  @Override
  public Enumeration<TreeNode> children() {
    loadChildren();
    return super.children();
  }
}
