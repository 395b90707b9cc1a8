// Stand-in for the platform's TextFieldWithHistory: an editable combo box whose list holds the texts entered before.
package com.intellij.ui;

import javax.swing.JComboBox;
import java.util.ArrayList;
import java.util.List;

public class TextFieldWithHistory extends JComboBox<String> {
  public TextFieldWithHistory() {
    setEditable(true);
  }

  /** The field the text is typed in. */
  public javax.swing.JTextField getTextEditor() {
    return (javax.swing.JTextField)getEditor().getEditorComponent();
  }

  public String getText() {
    Object item = getEditor().getItem();
    return item == null ? "" : item.toString();
  }

  public void setText(String text) {
    getEditor().setItem(text);
    setSelectedItem(text);
  }

  /** Puts the text first in the history (once). */
  public void addCurrentTextToHistory() {
    String text = getText();
    if (text.isEmpty()) return;
    removeItem(text);
    insertItemAt(text, 0);
    setSelectedItem(text);
  }

  public void setHistory(List<String> history) {
    removeAllItems();
    for (String text : history) addItem(text);
  }

  public List<String> getHistory() {
    List<String> history = new ArrayList<>();
    for (int i = 0; i < getItemCount(); i++) history.add(getItemAt(i));
    return history;
  }
}
