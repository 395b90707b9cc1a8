// Stand-in for the platform's OrderedSet: a set that keeps its elements in the order they were added.
package com.intellij.util.containers;

import java.util.LinkedHashSet;

public class OrderedSet<T> extends LinkedHashSet<T> {
  /** The element added index-th (counting from 0) of those still in the set. */
  public T get(int index) {
    return stream().skip(index).findFirst().orElseThrow(() -> new IndexOutOfBoundsException(String.valueOf(index)));
  }
}
