/*
 * Shows a two-column editable table of class patterns, with Add and Remove buttons below it. The
 * panel edits its own copy of the given list. The table model reads entries from that copy and
 * replaces them whole on each edit. The buttons append a default pattern or drop the selected row,
 * then refresh the table. Callers read the result through getPatterns, and can check
 * getValidationError first.
 */
package com.jetbrains.php.lang.inspections.reference;

import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * The table of code patterns whose classes (or members) are dead-code entry points: a class name, where "*" stands
 * for any text, and optionally a member name.
 */
public final class PhpClassPatternsPanel extends JPanel {
  private final List<PhpEntryPointsManagerImpl.ClassPattern> myPatterns;
  private final AbstractTableModel myModel;

  public PhpClassPatternsPanel(@NotNull List<PhpEntryPointsManagerImpl.ClassPattern> patterns) {
    super(new BorderLayout());
    // Copying means edits reach the caller only through getPatterns, never through the list passed
    // in.
    myPatterns = new ArrayList<>(patterns);
    myModel = new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return myPatterns.size();
      }

      @Override
      public int getColumnCount() {
        return 2;
      }

      @Override
      public String getColumnName(int column) {
        return column == 0 ? "Class" : "Member";
      }

      @Override
      public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
        PhpEntryPointsManagerImpl.ClassPattern pattern = myPatterns.get(rowIndex);
        return columnIndex == 0 ? pattern.pattern : pattern.member;
      }

      @Override
      public void setValueAt(Object value, int rowIndex, int columnIndex) {
        PhpEntryPointsManagerImpl.ClassPattern old = myPatterns.get(rowIndex);
        // A null from the editor becomes empty text and surrounding spaces are dropped, so typing
        // "  Foo*  " stores "Foo*". An emptied class cell is later reported by getValidationError.
        String text = StringUtil.notNullize((String)value).trim();
        // The pattern is rebuilt with the other column's old value kept, rather than changed in
        // place.
        myPatterns.set(rowIndex, columnIndex == 0
                                 ? new PhpEntryPointsManagerImpl.ClassPattern(text, old.member)
                                 : new PhpEntryPointsManagerImpl.ClassPattern(old.pattern, text));
      }
    };
    JTable table = new JTable(myModel);
    add(new JScrollPane(table), BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JButton add = new JButton("Add");
    add.addActionListener(e -> {
      myPatterns.add(new PhpEntryPointsManagerImpl.ClassPattern());
      myModel.fireTableDataChanged();
    });
    JButton remove = new JButton("Remove");
    remove.addActionListener(e -> {
      int row = table.getSelectedRow();
      // With no row selected, getSelectedRow returns -1 and the click is ignored.
      if (row < 0) return;
      myPatterns.remove(row);
      myModel.fireTableDataChanged();
    });
    buttons.add(add);
    buttons.add(remove);
    add(buttons, BorderLayout.SOUTH);
  }

  /**
   * The patterns as edited.
   */
  @NotNull
  public List<PhpEntryPointsManagerImpl.ClassPattern> getPatterns() {
    // Returns a fresh copy, so further edits in the table do not change a list already handed out.
    return new ArrayList<>(myPatterns);
  }

  /**
   * Why the patterns cannot be kept (a row without a class pattern), or null when they can.
   */
  @Nullable
  public String getValidationError() {
    for (int i = 0; i < myPatterns.size(); i++) {
      // Rows are numbered from 1 for the user, so an empty class in the first row reports row 1.
      // Only the first such row is reported. Only the class column is checked; an empty member is
      // allowed.
      if (myPatterns.get(i).pattern.isEmpty()) return "The class pattern of row " + (i + 1) + " is empty";
    }
    return null;
  }
}
