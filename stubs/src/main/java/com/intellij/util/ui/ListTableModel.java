// Stand-in for the platform's ListTableModel: a table model over a list of items, one column per ColumnInfo.
package com.intellij.util.ui;

import javax.swing.table.AbstractTableModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Every cell's value, name, class and editability comes from its column's ColumnInfo, and each
 * edit of the private item copy fires the matching table event.
 */
public class ListTableModel<Item> extends AbstractTableModel {
  private ColumnInfo<Item, ?>[] myColumns;
  private List<Item> myItems;

  @SafeVarargs
  public ListTableModel(ColumnInfo<Item, ?>... columns) {
    this(columns, new ArrayList<>());
  }

  public ListTableModel(ColumnInfo<Item, ?>[] columns, List<Item> items) {
    myColumns = columns;
    myItems = new ArrayList<>(items);
  }

  /** The model with the column its table is first sorted by (a table view here starts unsorted unless told). */
  public ListTableModel(ColumnInfo<Item, ?>[] columns, List<Item> items, int selectedColumn) {
    // selectedColumn is ignored, unlike the platform's model, which sorts by that column.
    this(columns, items);
  }

  public ColumnInfo<Item, ?>[] getColumnInfos() {
    return myColumns;
  }

  public void setColumnInfos(ColumnInfo<Item, ?>[] columns) {
    myColumns = columns;
    fireTableStructureChanged();
  }

  public List<Item> getItems() {
    return Collections.unmodifiableList(myItems);
  }

  public void setItems(List<Item> items) {
    myItems = new ArrayList<>(items);
    fireTableDataChanged();
  }

  public Item getRowValue(int row) {
    return myItems.get(row);
  }

  public void addRow(Item item) {
    myItems.add(item);
    fireTableRowsInserted(myItems.size() - 1, myItems.size() - 1);
  }

  public void addRows(Collection<? extends Item> items) {
    int first = myItems.size();
    myItems.addAll(items);
    if (!items.isEmpty()) fireTableRowsInserted(first, myItems.size() - 1);
  }

  public void insertRow(int row, Item item) {
    myItems.add(row, item);
    fireTableRowsInserted(row, row);
  }

  public void removeRow(int row) {
    myItems.remove(row);
    fireTableRowsDeleted(row, row);
  }

  public void exchangeRows(int row1, int row2) {
    Collections.swap(myItems, row1, row2);
    fireTableRowsUpdated(Math.min(row1, row2), Math.max(row1, row2));
  }

  @Override
  public int getRowCount() {
    return myItems.size();
  }

  @Override
  public int getColumnCount() {
    return myColumns.length;
  }

  @Override
  public String getColumnName(int column) {
    return myColumns[column].getName();
  }

  @Override
  public Class<?> getColumnClass(int column) {
    return myColumns[column].getColumnClass();
  }

  @Override
  public Object getValueAt(int row, int column) {
    return myColumns[column].valueOf(myItems.get(row));
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return myColumns[column].isCellEditable(myItems.get(row));
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setValueAt(Object value, int row, int column) {
    ((ColumnInfo<Item, Object>)myColumns[column]).setValue(myItems.get(row), value);
    fireTableCellUpdated(row, column);
  }
}
