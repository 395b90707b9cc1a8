// Stand-in for the platform's SmartHashSet: a hash set (the platform's saves memory for small sizes).
package com.intellij.util.containers;

import java.util.HashSet;

public class SmartHashSet<T> extends HashSet<T> {
  public SmartHashSet() {
  }

  public SmartHashSet(java.util.Collection<? extends T> elements) {
    super(elements);
  }
}
