// Stand-in for the platform's ListTableWithButtons: a table of elements under add, remove and copy buttons; subclasses
// say how to make, copy and judge an element. New rows are made by createElement, copies by cloneElement; rows a
// subclass calls empty are left out of getElements.
package com.intellij.execution.util;

import com.intellij.ui.AnActionButton;
import com.intellij.ui.TableUtil;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.table.TableView;
import com.intellij.util.ui.ElementProducer;
import com.intellij.util.ui.ListTableModel;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.ArrayList;
import java.util.List;

public abstract class ListTableWithButtons<T> {
  private final TableView<T> myTableView;
  private JPanel myPanel;

  protected ListTableWithButtons() {
    myTableView = new TableView<>(createListModel());
  }

  protected abstract ListTableModel<T> createListModel();

  protected abstract T createElement();

  protected abstract boolean isEmpty(T element);

  protected abstract T cloneElement(T variable);

  protected abstract boolean canDeleteElement(T selection);

  public TableView<T> getTableView() {
    return myTableView;
  }

  public JComponent getComponent() {
    if (myPanel == null) {
      myPanel = ToolbarDecorator.createDecorator(myTableView, new ElementProducer<T>() {
          @Override
          public T createElement() {
            return ListTableWithButtons.this.createElement();
          }

          @Override
          public boolean canCreateElement() {
            return true;
          }
        })
        .setRemoveAction(button -> removeSelected())
        .addExtraActions(new AnActionButton("Copy", null, button -> copySelected()))
        .createPanel();
    }
    return myPanel;
  }

  /** The table's rows, in order, without the empty ones. */
  public List<T> getElements() {
    List<T> elements = new ArrayList<>();
    for (T element : myTableView.getListTableModel().getItems()) {
      if (!isEmpty(element)) elements.add(element);
    }
    return elements;
  }

  /** Replaces the table's rows by copies of the values. */
  public void setValues(List<? extends T> values) {
    List<T> rows = new ArrayList<>();
    for (T value : values) rows.add(cloneElement(value));
    myTableView.getListTableModel().setItems(rows);
  }

  private void removeSelected() {
    TableUtil.stopEditing(myTableView);
    ListTableModel<T> model = myTableView.getListTableModel();
    int[] rows = myTableView.getSelectedRows();
    for (int i = rows.length - 1; i >= 0; i--) {
      if (canDeleteElement(model.getRowValue(rows[i]))) model.removeRow(rows[i]);
    }
  }

  private void copySelected() {
    TableUtil.stopEditing(myTableView);
    ListTableModel<T> model = myTableView.getListTableModel();
    for (int row : myTableView.getSelectedRows()) model.addRow(cloneElement(model.getRowValue(row)));
  }
}
