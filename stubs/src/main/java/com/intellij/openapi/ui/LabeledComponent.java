// Stand-in for the platform's LabeledComponent: a component with a label at one side (a BorderLayout place); an anchor component
// gives the label its width, so labels of several rows line up.
package com.intellij.openapi.ui;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Dimension;

public class LabeledComponent<Comp extends JComponent> extends JPanel {
  private final JLabel myLabel = new JLabel();
  private Comp myComponent;
  private String myLabelLocation = BorderLayout.NORTH;
  private JComponent myAnchor;

  public LabeledComponent() {
    super(new BorderLayout());
    add(myLabel, myLabelLocation);
  }

  /**
   * Sets the text as given; the platform also reads an '&' mnemonic and adds a trailing colon.
   */
  public void setText(String text) {
    myLabel.setText(text);
  }

  public String getText() {
    return myLabel.getText();
  }

  public JLabel getLabel() {
    return myLabel;
  }

  public void setComponent(Comp component) {
    if (myComponent != null) remove(myComponent);
    myComponent = component;
    if (component != null) add(component, BorderLayout.CENTER);
  }

  public Comp getComponent() {
    return myComponent;
  }

  public void setLabelLocation(String borderConstraint) {
    myLabelLocation = borderConstraint;
    remove(myLabel);
    add(myLabel, borderConstraint);
  }

  public String getLabelLocation() {
    return myLabelLocation;
  }

  public void setAnchor(JComponent anchor) {
    myAnchor = anchor;
    myLabel.setPreferredSize(anchor != null ? new Dimension(anchor.getPreferredSize().width, myLabel.getPreferredSize().height) : null);
  }

  public JComponent getAnchor() {
    return myAnchor;
  }
}
