// Stand-in for the platform's TableView: a table over a ListTableModel whose columns render and edit cells and sort
// rows (by their items) as their ColumnInfos say; the selection is read back as items.
package com.intellij.ui.table;

import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import javax.swing.DefaultRowSorter;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import java.util.ArrayList;
import java.util.List;

public class TableView<Item> extends JBTable {
  public TableView() {
    this(new ListTableModel<>());
  }

  public TableView(ListTableModel<Item> model) {
    super(model);
    setRowSorter(new ItemRowSorter<>(model));
  }

  @SuppressWarnings("unchecked")
  public ListTableModel<Item> getListTableModel() {
    return (ListTableModel<Item>)getModel();
  }

  public void setModelAndUpdateColumns(ListTableModel<Item> model) {
    setModel(model);
    setRowSorter(new ItemRowSorter<>(model));
  }

  /** Sorts the rows by the column's comparator of items. */
  private static final class ItemRowSorter<Item> extends DefaultRowSorter<ListTableModel<Item>, Integer> {
    ItemRowSorter(ListTableModel<Item> model) {
      setModelWrapper(new ModelWrapper<>() {
        @Override
        public ListTableModel<Item> getModel() {
          return model;
        }

        @Override
        public int getColumnCount() {
          return model.getColumnCount();
        }

        @Override
        public int getRowCount() {
          return model.getRowCount();
        }

        @Override
        public Object getValueAt(int row, int column) {
          return model.getRowValue(row);
        }

        @Override
        public Integer getIdentifier(int row) {
          return row;
        }
      });
      ColumnInfo<Item, ?>[] columns = model.getColumnInfos();
      for (int i = 0; i < columns.length; i++) {
        setSortable(i, columns[i].getComparator() != null);
        if (columns[i].getComparator() != null) setComparator(i, columns[i].getComparator());
      }
    }
  }

  private ColumnInfo<Item, ?> columnInfo(int column) {
    return getListTableModel().getColumnInfos()[convertColumnIndexToModel(column)];
  }

  @Override
  public TableCellRenderer getCellRenderer(int row, int column) {
    TableCellRenderer renderer = columnInfo(column).getRenderer(getRow(row));
    return renderer != null ? renderer : super.getCellRenderer(row, column);
  }

  @Override
  public TableCellEditor getCellEditor(int row, int column) {
    TableCellEditor editor = columnInfo(column).getEditor(getRow(row));
    return editor != null ? editor : super.getCellEditor(row, column);
  }

  private Item getRow(int viewRow) {
    return getListTableModel().getRowValue(convertRowIndexToModel(viewRow));
  }

  public List<Item> getItems() {
    return getListTableModel().getItems();
  }

  public List<Item> getSelection() {
    List<Item> selection = new ArrayList<>();
    for (int row : getSelectedRows()) selection.add(getRow(row));
    return selection;
  }

  public Item getSelectedObject() {
    int row = getSelectedRow();
    return row < 0 ? null : getRow(row);
  }

  public void stopEditing() {
    if (isEditing()) getCellEditor().stopCellEditing();
  }
}
