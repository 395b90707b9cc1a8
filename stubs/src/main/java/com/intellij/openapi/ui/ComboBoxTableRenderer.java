// Stand-in for the platform's ComboBoxTableRenderer: a table cell editor that picks the cell's value from fixed values
// in a combo box, starting after the given number of clicks.
package com.intellij.openapi.ui;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

public class ComboBoxTableRenderer<T> extends DefaultCellEditor {
  public ComboBoxTableRenderer(T[] values) {
    super(new JComboBox<>(values));
  }

  public ComboBoxTableRenderer<T> withClickCount(int clickCount) {
    setClickCountToStart(clickCount);
    return this;
  }
}
