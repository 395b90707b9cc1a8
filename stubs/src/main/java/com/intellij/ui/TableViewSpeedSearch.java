// Stand-in for the platform's TableViewSpeedSearch: speed search over a table view's items, by their text.
package com.intellij.ui;

import com.intellij.ui.speedSearch.SpeedSearchBase;
import com.intellij.ui.table.TableView;
import com.intellij.util.containers.Convertor;

public class TableViewSpeedSearch<Item> extends SpeedSearchBase<TableView<Item>> {
  private final Convertor<? super Item, String> myToString;

  /** Searches by the item's text: the convertor's, or the item's string where there is none. */
  public TableViewSpeedSearch(TableView<Item> component, Convertor<? super Item, String> toString) {
    super(component);
    myToString = toString;
  }

  protected String getItemText(Item element) {
    return myToString != null ? myToString.convert(element) : String.valueOf(element);
  }

  @Override
  protected int getRowCount() {
    return myComponent.getRowCount();
  }

  @Override
  protected String getRowText(int row) {
    return getItemText(myComponent.getListTableModel().getRowValue(myComponent.convertRowIndexToModel(row)));
  }

  @Override
  protected void selectRow(int row) {
    myComponent.getSelectionModel().setSelectionInterval(row, row);
  }
}
