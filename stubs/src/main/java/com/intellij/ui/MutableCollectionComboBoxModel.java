// Stand-in for the platform's MutableCollectionComboBoxModel: a combo box model over a list that items can be added to.
package com.intellij.ui;

import java.util.Collection;
import java.util.List;

public class MutableCollectionComboBoxModel<T> extends CollectionComboBoxModel<T> {
  public MutableCollectionComboBoxModel(List<T> items) {
    super(items);
  }

  /** Inserts the items, in their order, from the index on. */
  public void addAll(int index, Collection<? extends T> items) {
    int at = index;
    for (T item : items) insertElementAt(item, at++);
  }
}
