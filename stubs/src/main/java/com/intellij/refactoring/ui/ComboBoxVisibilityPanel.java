// Stand-in for the platform's ComboBoxVisibilityPanel: chooses a visibility in a combo box, each shown by its name.
package com.intellij.refactoring.ui;

import javax.swing.JComboBox;
import java.awt.BorderLayout;

public class ComboBoxVisibilityPanel<V> extends VisibilityPanelBase<V> {
  private final V[] myOptions;
  private final JComboBox<String> myComboBox;

  public ComboBoxVisibilityPanel(V[] options, String[] presentableNames) {
    super();
    setLayout(new BorderLayout());
    myOptions = options;
    // Choices fire no change event, unlike the platform's.
    myComboBox = new JComboBox<>(presentableNames);
    add(myComboBox, BorderLayout.CENTER);
  }

  @Override
  public V getVisibility() {
    int index = myComboBox.getSelectedIndex();
    return index < 0 ? null : myOptions[index];
  }

  @Override
  public void setVisibility(V visibility) {
    for (int i = 0; i < myOptions.length; i++) {
      if (java.util.Objects.equals(myOptions[i], visibility)) myComboBox.setSelectedIndex(i);
    }
  }
}
