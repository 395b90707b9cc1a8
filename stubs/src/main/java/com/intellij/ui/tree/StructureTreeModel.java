// Stand-in for the platform's StructureTreeModel: a Swing tree model over an AbstractTreeStructure. Each tree node
// is a DefaultMutableTreeNode whose user object is the element's NodeDescriptor (updated, then sorted among its
// siblings by the comparator). Children are read from the structure when first asked for; invalidate() reads
// them again. The platform loads them on a background invoker; this stand-in reads them on the caller's thread.
package com.intellij.ui.tree;

import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.JTree;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public class StructureTreeModel<Structure extends AbstractTreeStructure> implements TreeModel, TreeVisitor.Acceptor, Disposable {
  private final Structure myStructure;
  private final Comparator<? super NodeDescriptor<?>> myComparator;
  private final EventListenerList myListeners = new EventListenerList();
  private Node myRoot;

  public StructureTreeModel(Structure structure, Disposable parent) {
    this(structure, null, parent);
  }

  public StructureTreeModel(Structure structure, Comparator<? super NodeDescriptor<?>> comparator, Disposable parent) {
    myStructure = structure;
    myComparator = comparator;
    if (parent != null) Disposer.register(parent, this);
  }

  public Structure getTreeStructure() {
    return myStructure;
  }

  private final class Node extends DefaultMutableTreeNode {
    private boolean myLoaded;

    Node(NodeDescriptor<?> descriptor) {
      super(descriptor);
    }

    NodeDescriptor<?> getDescriptor() {
      return (NodeDescriptor<?>)getUserObject();
    }

    void load() {
      if (myLoaded) return;
      myLoaded = true;
      NodeDescriptor<?> parent = getDescriptor();
      Object element = parent.getElement();
      if (myStructure.isAlwaysLeaf(element)) return;
      List<NodeDescriptor<?>> descriptors = new ArrayList<>();
      for (Object child : myStructure.getChildElements(element)) {
        if (child == null || !myStructure.isValid(child)) continue;
        NodeDescriptor<?> descriptor = descriptorOf(child, parent);
        descriptor.update();
        descriptors.add(descriptor);
      }
      if (myComparator != null) descriptors.sort(myComparator);
      for (int i = 0; i < descriptors.size(); i++) {
        descriptors.get(i).setIndex(i);
        add(new Node(descriptors.get(i)));
      }
    }

    void reset() {
      removeAllChildren();
      myLoaded = false;
    }
  }

  private NodeDescriptor<?> descriptorOf(Object element, NodeDescriptor<?> parent) {
    if (element instanceof NodeDescriptor<?> descriptor) return descriptor;
    return myStructure.createDescriptor(element, parent);
  }

  @Override
  public synchronized Object getRoot() {
    if (myRoot == null) {
      Object element = myStructure.getRootElement();
      if (element == null) return null;
      NodeDescriptor<?> descriptor = descriptorOf(element, null);
      descriptor.update();
      myRoot = new Node(descriptor);
    }
    return myRoot;
  }

  @Override
  public Object getChild(Object parent, int index) {
    Node node = (Node)parent;
    node.load();
    return node.getChildAt(index);
  }

  @Override
  public int getChildCount(Object parent) {
    Node node = (Node)parent;
    node.load();
    return node.getChildCount();
  }

  @Override
  public boolean isLeaf(Object node) {
    return getChildCount(node) == 0;
  }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue) {
  }

  @Override
  public int getIndexOfChild(Object parent, Object child) {
    if (parent == null || child == null) return -1;
    Node node = (Node)parent;
    node.load();
    return node.getIndex((Node)child);
  }

  @Override
  public void addTreeModelListener(TreeModelListener listener) {
    myListeners.add(TreeModelListener.class, listener);
  }

  @Override
  public void removeTreeModelListener(TreeModelListener listener) {
    myListeners.remove(TreeModelListener.class, listener);
  }

  /** Reads the whole tree again from the structure. */
  public void invalidate() {
    synchronized (this) {
      myRoot = null;
    }
    Object root = getRoot();
    TreeModelEvent event = new TreeModelEvent(this, root == null ? null : new TreePath(root));
    for (TreeModelListener listener : myListeners.getListeners(TreeModelListener.class)) {
      listener.treeStructureChanged(event);
    }
  }

  /** Reads again the children of the node that shows the element (or of the whole tree if none does). */
  public void invalidate(Object element, boolean structure) {
    TreePath path = findPath(element);
    if (path == null) {
      invalidate();
      return;
    }
    ((Node)path.getLastPathComponent()).reset();
    TreeModelEvent event = new TreeModelEvent(this, path);
    for (TreeModelListener listener : myListeners.getListeners(TreeModelListener.class)) {
      listener.treeStructureChanged(event);
    }
  }

  /** The path of the node that shows the element (the element itself or its descriptor's element), or null. */
  private TreePath findPath(Object element) {
    return accept(path -> {
      NodeDescriptor<?> descriptor = ((Node)path.getLastPathComponent()).getDescriptor();
      return descriptor == element || Objects.equals(descriptor.getElement(), element) || Objects.equals(descriptor, element)
             ? TreeVisitor.Action.INTERRUPT : TreeVisitor.Action.CONTINUE;
    });
  }

  /** Selects (and scrolls to) the node that shows the element, then passes its path (null if none) to the callback. */
  public void select(Object element, JTree tree, Consumer<? super TreePath> callback) {
    TreePath path = findPath(element);
    if (path != null) {
      tree.expandPath(path.getParentPath());
      tree.setSelectionPath(path);
      tree.scrollPathToVisible(path);
    }
    callback.accept(path);
  }

  /** Makes the node that shows the element visible, then passes its path (null if none) to the callback. */
  public void expand(Object element, JTree tree, Consumer<? super TreePath> callback) {
    TreePath path = findPath(element);
    if (path != null) tree.expandPath(path);
    callback.accept(path);
  }

  @Override
  public TreePath accept(TreeVisitor visitor) {
    return TreeVisitors.visit(this, visitor);
  }

  @Override
  public void dispose() {
    synchronized (this) {
      myRoot = null;
    }
  }
}
