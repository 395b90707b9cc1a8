// Stand-in for the platform's ColumnInfo: one column of a list table: its name, the value it shows for an item, and
// how that value is rendered, edited, sorted and sized.
package com.intellij.util.ui;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import java.util.Comparator;

public abstract class ColumnInfo<Item, Aspect> {
  public static final ColumnInfo[] EMPTY_ARRAY = new ColumnInfo[0];

  private final String myName;

  public ColumnInfo(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  public abstract Aspect valueOf(Item item);

  public boolean isCellEditable(Item item) {
    return false;
  }

  public void setValue(Item item, Aspect value) {
  }

  public Class<?> getColumnClass() {
    return String.class;
  }

  public TableCellRenderer getRenderer(Item item) {
    return null;
  }

  public TableCellEditor getEditor(Item item) {
    return null;
  }

  public Comparator<Item> getComparator() {
    return null;
  }

  /** The column's width in pixels, or -1 to let the table decide. */
  public int getWidth(javax.swing.JTable table) {
    return -1;
  }

  public String getPreferredStringValue() {
    return null;
  }

  public String getMaxStringValue() {
    return null;
  }

  @Override
  public String toString() {
    return myName;
  }
}
