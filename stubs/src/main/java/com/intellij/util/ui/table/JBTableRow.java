// Stand-in for the platform's JBTableRow: the values of one row a row editor edits, by column.
package com.intellij.util.ui.table;

public interface JBTableRow {
  Object getValueAt(int column);
}
