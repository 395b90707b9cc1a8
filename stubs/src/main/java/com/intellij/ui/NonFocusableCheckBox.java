// Stand-in for the platform's NonFocusableCheckBox: a check box that is not reached with the keyboard's focus cycle.
package com.intellij.ui;

import javax.swing.JCheckBox;

public class NonFocusableCheckBox extends JCheckBox {
  public NonFocusableCheckBox() {
    this(null);
  }

  public NonFocusableCheckBox(String text) {
    super(text);
    setFocusable(false);
  }
}
