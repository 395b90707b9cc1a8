// Stand-in for the platform's NameSuggestionsField: an editable combo box of suggested names for a new element; its
// listeners are told when the entered name changes.
package com.intellij.refactoring.ui;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * The project and fileType arguments are ignored in this stub, where the platform's field edits
 * the name in an editor of that file type.
 */
public class NameSuggestionsField extends JPanel {
  public interface DataChanged {
    void dataChanged();
  }

  private final JComboBox<String> myComboBox;
  private final List<DataChanged> myListeners = new ArrayList<>();

  public NameSuggestionsField(String[] suggestedNames, Project project, FileType fileType) {
    super(new BorderLayout());
    myComboBox = new JComboBox<>(suggestedNames);
    myComboBox.setEditable(true);
    add(myComboBox, BorderLayout.CENTER);
    editor().getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        fire();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        fire();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        fire();
      }
    });
    myComboBox.addActionListener(e -> fire());
  }

  private JTextField editor() {
    return (JTextField)myComboBox.getEditor().getEditorComponent();
  }

  private void fire() {
    for (DataChanged listener : new ArrayList<>(myListeners)) listener.dataChanged();
  }

  public String getEnteredName() {
    return editor().getText();
  }

  public JComponent getComponent() {
    return this;
  }

  public JComponent getFocusableComponent() {
    return editor();
  }

  public void addDataChangedListener(DataChanged listener) {
    myListeners.add(listener);
  }

  public void removeDataChangedListener(DataChanged listener) {
    myListeners.remove(listener);
  }
}
