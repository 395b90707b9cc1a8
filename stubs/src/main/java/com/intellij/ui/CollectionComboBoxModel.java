// Stand-in for the platform's CollectionComboBoxModel: a combo box model over a list of items with a selected one.
package com.intellij.ui;

import javax.swing.DefaultComboBoxModel;
import java.util.List;

public class CollectionComboBoxModel<T> extends DefaultComboBoxModel<T> {
  @SuppressWarnings("unchecked")
  public CollectionComboBoxModel(List<T> items) {
    super((T[])items.toArray());
  }

  public CollectionComboBoxModel(List<T> items, T selection) {
    this(items);
    setSelectedItem(selection);
  }
}
