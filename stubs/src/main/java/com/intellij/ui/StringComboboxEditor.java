// Stand-in for the platform's StringComboboxEditor: a combo box editor whose item is the text typed.
package com.intellij.ui;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

import javax.swing.JComboBox;

public class StringComboboxEditor extends EditorComboBoxEditor {
  public StringComboboxEditor(Project project, FileType fileType, JComboBox<?> comboBox) {
    super(project, fileType);
  }

  @Override
  public Object getItem() {
    return getEditorComponent().getText();
  }
}
