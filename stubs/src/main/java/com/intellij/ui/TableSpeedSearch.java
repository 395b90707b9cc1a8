// Stand-in for the platform's TableSpeedSearch: speed search over a table's rows, by the text of their first column's value.
package com.intellij.ui;

import com.intellij.ui.speedSearch.SpeedSearchBase;
import com.intellij.util.containers.Convertor;

import javax.swing.JTable;

public class TableSpeedSearch extends SpeedSearchBase<JTable> {
  private final Convertor<Object, String> myToString;

  protected TableSpeedSearch(JTable table, Convertor<Object, String> toString) {
    super(table);
    myToString = toString;
  }

  public static TableSpeedSearch installOn(JTable table, Convertor<Object, String> toString) {
    TableSpeedSearch search = new TableSpeedSearch(table, toString);
    search.setupListeners();
    return search;
  }

  @Override
  protected int getRowCount() {
    return myComponent.getRowCount();
  }

  @Override
  protected String getRowText(int row) {
    // Only column 0 is matched here; the platform's TableSpeedSearch searches the cells of every
    // column.
    return myToString.convert(myComponent.getValueAt(row, 0));
  }

  @Override
  protected void selectRow(int row) {
    myComponent.getSelectionModel().setSelectionInterval(row, row);
  }
}
