// Stand-in for the platform's PerFileConfigurableBase: a settings page with a table of files and folders and the value
// each is mapped to, edited in place and written back to its mappings model on apply.
package com.intellij.util.ui.tree;

import com.intellij.lang.PerFileMappingsBase;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.SimpleColoredComponent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class PerFileConfigurableBase<T> implements SearchableConfigurable {
  /** Parameter keys a page answers in {@link #getParameter}: the titles of the value and the file columns. */
  protected static final Key<String> MAPPING_TITLE = Key.create("MAPPING_TITLE");
  protected static final Key<String> TARGET_TITLE = Key.create("TARGET_TITLE");

  protected final Project myProject;
  protected final PerFileMappingsBase<T> myMappings;
  private final List<VirtualFile> myFiles = new ArrayList<>();
  private final List<T> myValues = new ArrayList<>();
  private Map<VirtualFile, T> myStored = new LinkedHashMap<>();
  private JTable myTable;

  protected PerFileConfigurableBase(Project project, PerFileMappingsBase<T> mappings) {
    myProject = project;
    myMappings = mappings;
  }

  /** The page's answer for the parameter key (e.g. a column title), or null for the default. */
  protected <S> Object getParameter(Key<S> key) {
    return null;
  }

  /** Renders a mapped value of the target (a file or folder) into the cell. */
  protected abstract void renderValue(Object target, T value, ColoredTextContainer renderer);

  /** The editor of the value column. */
  protected abstract TableCellEditor createMappingCellEditor();

  @Override
  public String getId() {
    return getClass().getName();
  }

  @Override
  public JComponent createComponent() {
    Object targetTitle = getParameter(TARGET_TITLE);
    Object mappingTitle = getParameter(MAPPING_TITLE);
    String[] titles = {targetTitle != null ? targetTitle.toString() : "Path", mappingTitle != null ? mappingTitle.toString() : "Value"};
    myTable = new JTable(new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return myFiles.size();
      }

      @Override
      public int getColumnCount() {
        return 2;
      }

      @Override
      public String getColumnName(int column) {
        return titles[column];
      }

      @Override
      public Object getValueAt(int row, int column) {
        return column == 0 ? myFiles.get(row).getPath() : myValues.get(row);
      }

      @Override
      public boolean isCellEditable(int row, int column) {
        return column == 1;
      }

      @Override
      @SuppressWarnings("unchecked")
      public void setValueAt(Object value, int row, int column) {
        if (column == 1) myValues.set(row, (T)value);
      }
    });
    TableCellRenderer renderer = (table, value, selected, focused, row, column) -> {
      SimpleColoredComponent component = new SimpleColoredComponent();
      if (column == 0) component.append(String.valueOf(value));
      else if (value != null) renderValue(myFiles.get(row), myValues.get(row), component);
      return component;
    };
    myTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
    myTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
    myTable.getColumnModel().getColumn(1).setCellEditor(createMappingCellEditor());
    reset();
    // Rows can only have their values edited here, never added or removed; the platform's page
    // puts add and remove buttons around its table.
    return new JScrollPane(myTable);
  }

  /** The mappings as edited in the table, in row order. */
  protected Map<VirtualFile, T> getNewMappings() {
    if (myTable != null && myTable.isEditing()) myTable.getCellEditor().stopCellEditing();
    Map<VirtualFile, T> result = new LinkedHashMap<>();
    for (int i = 0; i < myFiles.size(); i++) result.put(myFiles.get(i), myValues.get(i));
    return result;
  }

  @Override
  public boolean isModified() {
    return !getNewMappings().equals(myStored);
  }

  @Override
  public void apply() throws ConfigurationException {
    myStored = getNewMappings();
    writeModel(myStored);
  }

  @Override
  public void reset() {
    myStored = readModel();
    myFiles.clear();
    myValues.clear();
    myFiles.addAll(myStored.keySet());
    myValues.addAll(myStored.values());
    if (myTable != null) ((AbstractTableModel)myTable.getModel()).fireTableDataChanged();
  }

  // The model keeps its mappings in its own public property (getMappings/setMappings), however its class declares it.
  @SuppressWarnings("unchecked")
  private Map<VirtualFile, T> readModel() {
    try {
      return new LinkedHashMap<>((Map<VirtualFile, T>)myMappings.getClass().getMethod("getMappings").invoke(myMappings));
    }
    catch (ReflectiveOperationException e) {
      return new LinkedHashMap<>();
    }
  }

  private void writeModel(Map<VirtualFile, T> mappings) throws ConfigurationException {
    try {
      myMappings.getClass().getMethod("setMappings", Map.class).invoke(myMappings, new LinkedHashMap<>(mappings));
    }
    catch (ReflectiveOperationException e) {
      throw new ConfigurationException(String.valueOf(e.getMessage()));
    }
  }
}
