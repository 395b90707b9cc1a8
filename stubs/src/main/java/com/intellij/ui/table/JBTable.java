// Stand-in for the platform's JBTable: a plain Swing table with a text shown when it is empty.
package com.intellij.ui.table;

import com.intellij.util.ui.StatusText;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JBTable extends JTable {
  private final StatusText myEmptyText = new StatusText();

  public JBTable() {
  }

  public JBTable(TableModel model) {
    super(model);
  }

  /**
   * Nothing here ever paints this text; the platform's JBTable draws it over an empty table.
   */
  public StatusText getEmptyText() {
    return myEmptyText;
  }
}
