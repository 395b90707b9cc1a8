// Stand-in for the platform's TitledSeparator: a title followed by a horizontal line.
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import java.awt.BorderLayout;

public class TitledSeparator extends JPanel {
  private final JLabel myLabel = new JLabel();

  public TitledSeparator() {
    this("", null);
  }

  public TitledSeparator(String text, JComponent labelFor) {
    super(new BorderLayout(5, 0));
    add(myLabel, BorderLayout.WEST);
    add(new JSeparator(), BorderLayout.CENTER);
    setText(text);
    setLabelFor(labelFor);
  }

  public void setText(String text) {
    myLabel.setText(text);
  }

  public void setLabelFor(JComponent component) {
    myLabel.setLabelFor(component);
  }
}
