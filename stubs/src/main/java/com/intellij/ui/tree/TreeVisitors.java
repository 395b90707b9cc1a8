// Part of the com.intellij.ui.tree stand-ins (not a platform class): the depth-first walk of a Swing tree model
// that StructureTreeModel and AsyncTreeModel run a TreeVisitor with.
package com.intellij.ui.tree;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

final class TreeVisitors {
  private TreeVisitors() {
  }

  /** Walks the model's paths depth-first; answers the path where the visitor interrupted, or null. */
  static TreePath visit(TreeModel model, TreeVisitor visitor) {
    Object root = model.getRoot();
    if (root == null) return null;
    Result result = visit(model, new TreePath(root), visitor);
    return result.found;
  }

  private static final class Result {
    TreePath found;
    boolean skipSiblings;
  }

  private static Result visit(TreeModel model, TreePath path, TreeVisitor visitor) {
    Result result = new Result();
    TreeVisitor.Action action = visitor.visit(path);
    switch (action) {
      case INTERRUPT -> result.found = path;
      case SKIP_CHILDREN -> {
      }
      case SKIP_SIBLINGS -> result.skipSiblings = true;
      case CONTINUE -> {
        Object node = path.getLastPathComponent();
        int count = model.getChildCount(node);
        for (int i = 0; i < count; i++) {
          Result child = visit(model, path.pathByAddingChild(model.getChild(node, i)), visitor);
          if (child.found != null) {
            result.found = child.found;
            return result;
          }
          if (child.skipSiblings) break;
        }
      }
    }
    return result;
  }
}
