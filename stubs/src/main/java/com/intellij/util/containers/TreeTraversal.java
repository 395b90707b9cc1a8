// Stand-in for the platform's TreeTraversal: an order to walk a tree in (given its roots and a children function).
package com.intellij.util.containers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public abstract class TreeTraversal {
  private final String myName;

  protected TreeTraversal(String name) {
    myName = name;
  }

  /** Each node before its children. */
  public static final TreeTraversal PRE_ORDER_DFS = new TreeTraversal("PRE_ORDER_DFS") {
    @Override
    <T> void collect(T node, Function<? super T, ? extends Iterable<? extends T>> tree, List<T> result) {
      result.add(node);
      for (T child : tree.apply(node)) collect(child, tree, result);
    }
  };

  /** Each node after its children. */
  public static final TreeTraversal POST_ORDER_DFS = new TreeTraversal("POST_ORDER_DFS") {
    @Override
    <T> void collect(T node, Function<? super T, ? extends Iterable<? extends T>> tree, List<T> result) {
      for (T child : tree.apply(node)) collect(child, tree, result);
      result.add(node);
    }
  };

  /** Level by level. */
  public static final TreeTraversal PLAIN_BFS = new TreeTraversal("PLAIN_BFS") {
    @Override
    <T> void collect(T node, Function<? super T, ? extends Iterable<? extends T>> tree, List<T> result) {
      Deque<T> queue = new ArrayDeque<>();
      queue.add(node);
      while (!queue.isEmpty()) {
        T next = queue.poll();
        result.add(next);
        for (T child : tree.apply(next)) queue.add(child);
      }
    }
  };

  /** Only the nodes without children, left to right. */
  public static final TreeTraversal LEAVES_DFS = new TreeTraversal("LEAVES_DFS") {
    @Override
    <T> void collect(T node, Function<? super T, ? extends Iterable<? extends T>> tree, List<T> result) {
      boolean leaf = true;
      for (T child : tree.apply(node)) {
        leaf = false;
        collect(child, tree, result);
      }
      if (leaf) result.add(node);
    }
  };

  /** Only the nodes without children, level by level. */
  public static final TreeTraversal LEAVES_BFS = new TreeTraversal("LEAVES_BFS") {
    @Override
    <T> void collect(T node, Function<? super T, ? extends Iterable<? extends T>> tree, List<T> result) {
      Deque<T> queue = new ArrayDeque<>();
      queue.add(node);
      while (!queue.isEmpty()) {
        T next = queue.poll();
        boolean leaf = true;
        for (T child : tree.apply(next)) {
          leaf = false;
          queue.add(child);
        }
        if (leaf) result.add(next);
      }
    }
  };

  abstract <T> void collect(T node, Function<? super T, ? extends Iterable<? extends T>> tree, List<T> result);

  /** The nodes under the roots (the roots included) in this order. */
  public <T> Iterator<T> createIterator(Iterable<? extends T> roots, Function<? super T, ? extends Iterable<? extends T>> tree) {
    // Walks every root whole before the first element is returned; the platform's iterators walk
    // lazily as they advance.
    List<T> result = new ArrayList<>();
    for (T root : roots) collect(root, tree, result);
    return result.iterator();
  }

  @Override
  public String toString() {
    return myName;
  }
}
