// Stand-in for the platform's AsyncTreeModel: the model a JTree is given over a slower model (here it passes each
// question to that model at once, on the caller's thread, and forwards its events).
package com.intellij.ui.tree;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.tree.TreeModel;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

public class AsyncTreeModel implements TreeModel, TreeVisitor.Acceptor, Disposable {
  private final TreeModel myModel;

  public AsyncTreeModel(TreeModel model, Disposable parent) {
    this(model, true, parent);
  }

  /**
   * The foreground flag is ignored here, whereas the platform uses it to choose whether the
   * wrapped model is queried on the event thread or on a background one.
   */
  public AsyncTreeModel(TreeModel model, boolean foreground, Disposable parent) {
    myModel = model;
    if (parent != null) Disposer.register(parent, this);
  }

  @Override
  public Object getRoot() {
    return myModel.getRoot();
  }

  @Override
  public Object getChild(Object parent, int index) {
    return myModel.getChild(parent, index);
  }

  @Override
  public int getChildCount(Object parent) {
    return myModel.getChildCount(parent);
  }

  @Override
  public boolean isLeaf(Object node) {
    return myModel.isLeaf(node);
  }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue) {
    myModel.valueForPathChanged(path, newValue);
  }

  @Override
  public int getIndexOfChild(Object parent, Object child) {
    return myModel.getIndexOfChild(parent, child);
  }

  @Override
  public void addTreeModelListener(TreeModelListener listener) {
    myModel.addTreeModelListener(listener);
  }

  @Override
  public void removeTreeModelListener(TreeModelListener listener) {
    myModel.removeTreeModelListener(listener);
  }

  @Override
  public TreePath accept(TreeVisitor visitor) {
    return myModel instanceof TreeVisitor.Acceptor acceptor ? acceptor.accept(visitor) : TreeVisitors.visit(myModel, visitor);
  }

  @Override
  public void dispose() {
  }
}
