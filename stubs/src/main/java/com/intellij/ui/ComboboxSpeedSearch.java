// Stand-in for the platform's ComboboxSpeedSearch: typing in a combo box selects the first item whose text starts
// with what was typed (an item without text is never matched).
package com.intellij.ui;

import javax.swing.JComboBox;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class ComboboxSpeedSearch {
  private final JComboBox<?> myComboBox;
  private final StringBuilder myTyped = new StringBuilder();

  public ComboboxSpeedSearch(JComboBox<?> comboBox, Object unused) {
    myComboBox = comboBox;
  }

  protected String getElementText(Object element) {
    return String.valueOf(element);
  }

  public void setupListeners() {
    myComboBox.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        if (c == KeyEvent.VK_ESCAPE || Character.isISOControl(c)) {
          myTyped.setLength(0);
          return;
        }
        myTyped.append(c);
        String prefix = myTyped.toString().toLowerCase();
        for (int i = 0; i < myComboBox.getItemCount(); i++) {
          String text = getElementText(myComboBox.getItemAt(i));
          if (text != null && text.toLowerCase().startsWith(prefix)) {
            myComboBox.setSelectedIndex(i);
            return;
          }
        }
      }
    });
  }
}
