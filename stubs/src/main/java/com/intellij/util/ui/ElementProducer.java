// Stand-in for the platform's ElementProducer: makes the new row a table's add button appends.
package com.intellij.util.ui;

public interface ElementProducer<E> {
  E createElement();

  boolean canCreateElement();
}
