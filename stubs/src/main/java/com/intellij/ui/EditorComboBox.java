// Stand-in for the platform's EditorComboBox: an editable combo box whose text is typed or picked from its history.
package com.intellij.ui;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextComponentAccessor;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class EditorComboBox extends JComboBox<String> {
  public static final TextComponentAccessor<EditorComboBox> COMPONENT_ACCESSOR = new TextComponentAccessor<>() {
    @Override
    public String getText(EditorComboBox component) {
      return component.getText();
    }

    @Override
    public void setText(EditorComboBox component, String text) {
      component.setText(text);
    }
  };

  public EditorComboBox(String text, Project project, FileType fileType) {
    // Unlike the platform's, this stub ignores the project and file type.
    setEditable(true);
    setText(text);
  }

  /** The items offered, in this order. */
  public void setHistory(String[] history) {
    Object text = getEditor().getItem();
    setModel(new DefaultComboBoxModel<>(history));
    setText(text == null ? "" : text.toString());
  }

  public String getText() {
    Object item = getEditor().getItem();
    return item == null ? "" : item.toString();
  }

  public void setText(String text) {
    getEditor().setItem(text);
  }
}
