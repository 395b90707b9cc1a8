// Stand-in for the platform's AddEditRemovePanel: a table of items with Add, Edit and Remove buttons; the subclass
// makes, edits and agrees to remove the items.
package com.intellij.ui;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

public abstract class AddEditRemovePanel<T> extends JPanel {
  /** The columns of the table and each item's value in them. */
  public abstract static class TableModel<T> {
    public abstract int getColumnCount();

    public abstract String getColumnName(int columnIndex);

    public abstract Object getField(T o, int columnIndex);
  }

  private final List<T> myData;
  private final AbstractTableModel myTableModel;
  private final JTable myTable;

  public AddEditRemovePanel(TableModel<T> model, List<T> data) {
    super(new BorderLayout());
    myData = new ArrayList<>(data);
    myTableModel = new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return myData.size();
      }

      @Override
      public int getColumnCount() {
        return model.getColumnCount();
      }

      @Override
      public String getColumnName(int column) {
        return model.getColumnName(column);
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
        return model.getField(myData.get(rowIndex), columnIndex);
      }
    };
    myTable = new JTable(myTableModel);
    add(new JScrollPane(myTable), BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JButton add = new JButton("Add");
    add.addActionListener(e -> doAdd());
    JButton edit = new JButton("Edit");
    edit.addActionListener(e -> doEdit());
    JButton remove = new JButton("Remove");
    remove.addActionListener(e -> doRemove());
    buttons.add(add);
    buttons.add(edit);
    buttons.add(remove);
    add(buttons, BorderLayout.SOUTH);
  }

  /** A new item, or null when none was made. */
  protected abstract T addItem();

  /** Whether the item may be removed. */
  protected abstract boolean removeItem(T o);

  /** The item as edited, or null when it was not changed. */
  protected abstract T editItem(T o);

  public List<T> getData() {
    return new ArrayList<>(myData);
  }

  private void doAdd() {
    T item = addItem();
    if (item == null) return;
    myData.add(item);
    myTableModel.fireTableDataChanged();
  }

  private void doEdit() {
    int row = myTable.getSelectedRow();
    if (row < 0) return;
    T edited = editItem(myData.get(row));
    if (edited == null) return;
    myData.set(row, edited);
    myTableModel.fireTableDataChanged();
  }

  private void doRemove() {
    int row = myTable.getSelectedRow();
    if (row < 0 || !removeItem(myData.get(row))) return;
    myData.remove(row);
    myTableModel.fireTableDataChanged();
  }
}
