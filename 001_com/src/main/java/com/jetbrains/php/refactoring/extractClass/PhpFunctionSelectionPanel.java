/*
 * The table model reads the given list on each call and does not copy it. Ticking a box calls
 * setChecked on that list's PhpFunctionInfo, so the dialog learns the user's choice from the same
 * objects it passed in.
 */
package com.jetbrains.php.refactoring.extractClass;


import java.awt.BorderLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The titled panel the extract class dialog lists a file's functions in, with a check box each: the checked ones move.
 */
public class PhpFunctionSelectionPanel extends JPanel {
  public PhpFunctionSelectionPanel(@Nullable String title, @NotNull List<PhpFunctionInfo> functionInfos, @Nullable String abstractColumnHeader) {
    super(new BorderLayout());
    // With a null title the panel has no border.
    if (title != null) setBorder(BorderFactory.createTitledBorder(title));
    JTable table = new JTable(new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return functionInfos.size();
      }

      @Override
      public int getColumnCount() {
        // Column 0 holds the check box and column 1 the function's display name.
        return 2;
      }

      @Override
      public Class<?> getColumnClass(int column) {
        // Reporting Boolean for column 0 makes JTable draw and edit that column as a check box.
        return column == 0 ? Boolean.class : String.class;
      }

      @Override
      public Object getValueAt(int row, int column) {
        PhpFunctionInfo info = functionInfos.get(row);
        return column == 0 ? info.isChecked() : info.getDisplayName();
      }

      @Override
      public boolean isCellEditable(int row, int column) {
        // Only the check box can be edited; names are read-only.
        return column == 0;
      }

      @Override
      public void setValueAt(Object value, int row, int column) {
        // Any value other than Boolean.TRUE, null included, unchecks the function.
        functionInfos.get(row).setChecked(Boolean.TRUE.equals(value));
        // Tells the table the row changed so that it repaints the box.
        fireTableRowsUpdated(row, row);
      }
    });
    add(new JScrollPane(table), BorderLayout.CENTER);
  }
}
