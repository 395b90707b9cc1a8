// Stand-in for the platform's FilterComponent: a text field whose text is a filter; each change of the text filters.
package com.intellij.ui;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.BorderLayout;

public abstract class FilterComponent extends JPanel {
  private final JTextField myField = new JTextField();

  /** The property and history size name where the platform keeps earlier filters (none are kept here). */
  public FilterComponent(String propertyName, int historySize) {
    super(new BorderLayout());
    add(myField, BorderLayout.CENTER);
    myField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        filter();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        filter();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        filter();
      }
    });
  }

  public String getFilter() {
    return myField.getText();
  }

  public void setFilter(String filter) {
    myField.setText(filter);
  }

  public abstract void filter();
}
