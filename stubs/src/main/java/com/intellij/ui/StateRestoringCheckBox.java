// Stand-in for the platform's StateRestoringCheckBox: a check box that can be made unavailable and later gets back the
// state it had.
package com.intellij.ui;

import javax.swing.JCheckBox;

public class StateRestoringCheckBox extends JCheckBox {
  private boolean myStateBeforeMadeUnavailable;

  public StateRestoringCheckBox(String text, boolean selected) {
    super(text, selected);
  }

  public void makeUnselectable(boolean state) {
    myStateBeforeMadeUnavailable = isSelected();
    setSelected(state);
    setEnabled(false);
  }

  public void makeSelectable() {
    setEnabled(true);
    setSelected(myStateBeforeMadeUnavailable);
  }
}
