// Stand-in for the platform's EditorComboBoxEditor: a combo box editor that edits its item in an EditorTextField.
package com.intellij.ui;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

import javax.swing.ComboBoxEditor;
import java.awt.event.ActionListener;

public class EditorComboBoxEditor implements ComboBoxEditor {
  private final EditorTextField myTextField;
  private Object myItem;

  public EditorComboBoxEditor(Project project, FileType fileType) {
    myTextField = new EditorTextField("", project, fileType);
  }

  @Override
  public EditorTextField getEditorComponent() {
    return myTextField;
  }

  @Override
  public void setItem(Object item) {
    myItem = item;
    myTextField.setText(item == null ? "" : item.toString());
  }

  /** The item shown, or the text typed if it was edited. */
  @Override
  public Object getItem() {
    String text = myTextField.getText();
    return myItem != null && text.equals(myItem.toString()) ? myItem : text;
  }

  @Override
  public void selectAll() {
    myTextField.selectAll();
  }

  @Override
  public void addActionListener(ActionListener listener) {
  }

  @Override
  public void removeActionListener(ActionListener listener) {
  }
}
