// Stand-in for the platform's TableUtil: table helpers (stop editing, remove the selected rows of a list model).
package com.intellij.ui;

import com.intellij.util.ui.ListTableModel;

import javax.swing.JTable;

public final class TableUtil {
  private TableUtil() {
  }

  public static void stopEditing(JTable table) {
    if (table.isEditing() && table.getCellEditor() != null) table.getCellEditor().stopCellEditing();
  }

  /** Removes the selected rows from the table's list model and selects the row where the first one was. */
  public static void removeSelectedItems(JTable table) {
    stopEditing(table);
    if (!(table.getModel() instanceof ListTableModel<?> model)) return;
    int[] rows = table.getSelectedRows();
    for (int i = rows.length - 1; i >= 0; i--) {
      model.removeRow(table.convertRowIndexToModel(rows[i]));
    }
    if (rows.length > 0 && model.getRowCount() > 0) {
      int row = Math.min(rows[0], model.getRowCount() - 1);
      table.getSelectionModel().setSelectionInterval(row, row);
    }
  }
}
