// Stand-in for the platform's FormBuilder: lays out a form's rows top to bottom, a label beside or above its component.
package com.intellij.util.ui;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class FormBuilder {
  private final JPanel myPanel = new JPanel(new GridBagLayout());
  private int myRow;

  public static FormBuilder createFormBuilder() {
    return new FormBuilder();
  }

  /** A row of the label and the component (the component under the label when labelOnTop). */
  public FormBuilder addLabeledComponent(String labelText, JComponent component, boolean labelOnTop) {
    JLabel label = new JLabel(labelText);
    label.setLabelFor(component);
    if (labelOnTop) {
      add(label, 0, 2, 0);
      add(component, 0, 2, 1);
    }
    else {
      add(label, 0, 1, 0);
      myRow--;
      add(component, 1, 1, 1);
    }
    return this;
  }

  public FormBuilder addComponent(JComponent component) {
    add(component, 0, 2, 1);
    return this;
  }

  public JPanel getPanel() {
    return myPanel;
  }

  private void add(JComponent component, int column, int width, double weightX) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = column;
    constraints.gridy = myRow++;
    constraints.gridwidth = width;
    constraints.weightx = weightX;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(2, 0, 2, 4);
    myPanel.add(component, constraints);
  }
}
