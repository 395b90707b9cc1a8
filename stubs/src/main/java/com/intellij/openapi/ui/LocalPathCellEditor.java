// Stand-in for the platform's LocalPathCellEditor: a table cell edited as a local path, in a text field with a browse
// button whose action the subclass gives.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import java.awt.Component;
import java.awt.event.ActionListener;

public class LocalPathCellEditor extends AbstractCellEditor implements TableCellEditor {
  protected final Project myProject;
  protected ComponentWithBrowseButton<JTextField> myComponent;

  public LocalPathCellEditor(Project project) {
    myProject = project;
  }

  /** What the browse button does (nothing unless a subclass says). */
  protected ActionListener createActionListener(JTable table) {
    // Null here, so the browse button does nothing; the platform's editor opens a file chooser by
    // default.
    return null;
  }

  @Override
  public Object getCellEditorValue() {
    return myComponent.getChildComponent().getText();
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    myComponent = new ComponentWithBrowseButton<>(new JTextField(), createActionListener(table));
    myComponent.getChildComponent().setText(value == null ? "" : value.toString());
    return myComponent;
  }
}
