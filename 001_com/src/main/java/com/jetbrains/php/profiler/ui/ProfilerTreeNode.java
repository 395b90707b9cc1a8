package com.jetbrains.php.profiler.ui;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.Nullable;

/**
 * A node of a profiler tree table holding one object of the snapshot (a callable or a call); the table's columns read
 * their values from it.
 */
public class ProfilerTreeNode<E> extends DefaultMutableTreeNode {
  /**
   * Kept apart from the user object, so setUserObject cannot change what getObject returns.
   */
  private final @Nullable E myObject;

  public ProfilerTreeNode(@Nullable E object) {
    super(object);
    myObject = object;
  }

  public @Nullable E getObject() {
    return myObject;
  }
}
