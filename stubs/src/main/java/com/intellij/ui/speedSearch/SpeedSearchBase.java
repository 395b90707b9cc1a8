// Stand-in for the platform's SpeedSearchBase: typing on a list-like component selects the first row whose text contains
// what was typed (Escape starts over).
package com.intellij.ui.speedSearch;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

public abstract class SpeedSearchBase<Comp extends JComponent> {
  protected final Comp myComponent;
  private final StringBuilder myTyped = new StringBuilder();

  protected SpeedSearchBase(Comp component) {
    myComponent = component;
  }

  protected abstract int getRowCount();

  protected abstract String getRowText(int row);

  protected abstract void selectRow(int row);

  public void setupListeners() {
    myComponent.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        if (c == KeyEvent.VK_ESCAPE) myTyped.setLength(0);
        else if (!Character.isISOControl(c)) find(myTyped.append(c).toString());
      }
    });
  }

  private void find(String typed) {
    for (int row = 0; row < getRowCount(); row++) {
      String text = getRowText(row);
      if (text != null && text.toLowerCase().contains(typed.toLowerCase())) {
        selectRow(row);
        return;
      }
    }
  }
}
