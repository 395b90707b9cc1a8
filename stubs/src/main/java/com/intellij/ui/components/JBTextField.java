// Stand-in for the platform's JBTextField: a Swing text field with a text shown while it is empty.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import javax.swing.JTextField;

public class JBTextField extends JTextField {
  private final StatusText emptyText = new StatusText();

  public JBTextField() {
  }

  public JBTextField(int columns) {
    super(columns);
  }

  public JBTextField(String text) {
    super(text);
  }

  /**
   * Kept but never painted in this stub.
   */
  public StatusText getEmptyText() {
    return emptyText;
  }
}
