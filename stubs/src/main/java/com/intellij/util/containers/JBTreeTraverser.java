// Stand-in for the platform's JBTreeTraverser: walks a tree given by its root and a children function.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class JBTreeTraverser<T> {
  private final T root;
  private final Function<? super T, ? extends Iterable<? extends T>> children;

  public JBTreeTraverser(T root, Function<? super T, ? extends Iterable<? extends T>> children) {
    this.root = root;
    this.children = children;
  }

  /** The root and every node under it, each before its children. */
  public JBIterable<T> preOrderDfsTraversal() {
    return new JBIterable<>(() -> {
      List<T> result = new ArrayList<>();
      // Collects the whole tree up front, before the first element; the platform's traversal walks
      // lazily.
      collect(root, result);
      return result.iterator();
    });
  }

  /** The root and every node under it, in the given order. */
  public JBIterable<T> traverse(TreeTraversal traversal) {
    return new JBIterable<>(() -> traversal.createIterator(java.util.List.of(root), children));
  }

  /** The root and every node under it, each before its children. */
  public JBIterable<T> traverse() {
    return preOrderDfsTraversal();
  }

  private void collect(T node, List<T> result) {
    result.add(node);
    for (T child : children.apply(node)) collect(child, result);
  }
}
