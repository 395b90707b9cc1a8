// Stand-in for the platform's ComboBoxTableRenderer: a table cell editor that picks the cell's value from fixed values
// in a combo box, starting after the given number of clicks; as a renderer it shows the cell's value as text.
package com.intellij.openapi.ui;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import java.awt.Component;

public class ComboBoxTableRenderer<T> extends DefaultCellEditor implements TableCellRenderer {
  private final DefaultTableCellRenderer myRenderer = new DefaultTableCellRenderer();

  public ComboBoxTableRenderer(T[] values) {
    super(new JComboBox<>(values));
  }

  public ComboBoxTableRenderer<T> withClickCount(int clickCount) {
    setClickCountToStart(clickCount);
    return this;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    return myRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
  }
}
