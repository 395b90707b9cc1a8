// Stand-in for the platform's SimpleTreeStructure: a tree structure whose elements are SimpleNodes (each gives its
// own children and is its own descriptor).
package com.intellij.ui.treeStructure;

import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;

public abstract class SimpleTreeStructure extends AbstractTreeStructure {
  @Override
  public Object[] getChildElements(Object element) {
    return ((SimpleNode)element).getChildren();
  }

  @Override
  public Object getParentElement(Object element) {
    return ((SimpleNode)element).getParent();
  }

  @Override
  public NodeDescriptor<?> createDescriptor(Object element, NodeDescriptor<?> parentDescriptor) {
    return (SimpleNode)element;
  }

  @Override
  public boolean isAlwaysLeaf(Object element) {
    return element instanceof SimpleNode node && node.isAlwaysLeaf();
  }

  @Override
  public void commit() {
  }

  @Override
  public boolean hasSomethingToCommit() {
    return false;
  }

  /** A structure over a given root node. */
  public static class Impl extends SimpleTreeStructure {
    private final SimpleNode myRoot;

    public Impl(SimpleNode root) {
      myRoot = root;
    }

    @Override
    public Object getRootElement() {
      return myRoot;
    }
  }
}
