// Stand-in for the platform's HierarchyTreeStructure: a hierarchy tree from its base node, each node's children built
// once, when first asked for.
package com.intellij.ide.hierarchy;

import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

public abstract class HierarchyTreeStructure extends AbstractTreeStructure {
  protected final Project myProject;
  protected HierarchyNodeDescriptor myBaseDescriptor;
  private HierarchyNodeDescriptor myRoot;
  private final Map<HierarchyNodeDescriptor, Object[]> myChildren = new HashMap<>();

  protected HierarchyTreeStructure(Project project, HierarchyNodeDescriptor baseDescriptor) {
    myProject = project;
    myBaseDescriptor = baseDescriptor;
  }

  public final HierarchyNodeDescriptor getBaseDescriptor() {
    return myBaseDescriptor;
  }

  /** Makes the node the tree's root, as when the tree starts above its base (the base's ancestors shown first). */
  protected void setBaseElement(HierarchyNodeDescriptor baseElement) {
    HierarchyNodeDescriptor root = baseElement;
    while (root.getParentDescriptor() instanceof HierarchyNodeDescriptor parent) root = parent;
    myRoot = root;
  }

  /** The children of the node: its descriptors. */
  protected abstract Object[] buildChildren(HierarchyNodeDescriptor descriptor);

  /** The top node: the base, or the topmost ancestor of the base given by setBaseElement. */
  @Override
  public Object getRootElement() {
    return myRoot != null ? myRoot : myBaseDescriptor;
  }

  @Override
  public Object[] getChildElements(Object element) {
    if (!(element instanceof HierarchyNodeDescriptor descriptor)) return new Object[0];
    return myChildren.computeIfAbsent(descriptor, d -> {
      Object[] children = d.getCachedChildren() != null ? d.getCachedChildren() : buildChildren(d);
      for (Object child : children) {
        if (child instanceof NodeDescriptor<?> node) node.update();
      }
      return children;
    });
  }

  @Override
  public Object getParentElement(Object element) {
    return element instanceof NodeDescriptor<?> descriptor ? descriptor.getParentDescriptor() : null;
  }

  @Override
  public NodeDescriptor<?> createDescriptor(Object element, NodeDescriptor<?> parentDescriptor) {
    return (NodeDescriptor<?>)element;
  }

  /**
   * Does nothing here; the platform commits the project's documents.
   */
  @Override
  public void commit() {
  }

  @Override
  public boolean hasSomethingToCommit() {
    return false;
  }

  /** Whether every node shows it may be expanded before its children are built. */
  public boolean isAlwaysShowPlus() {
    return false;
  }
}
