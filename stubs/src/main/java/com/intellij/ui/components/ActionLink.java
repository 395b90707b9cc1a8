// Stand-in for the platform's ActionLink: a button drawn as a link that runs its action when clicked.
package com.intellij.ui.components;

import javax.swing.JButton;
import java.awt.Cursor;
import java.awt.event.ActionListener;

public class ActionLink extends JButton {
  public ActionLink(String text, ActionListener listener) {
    super(text);
    setBorderPainted(false);
    setContentAreaFilled(false);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addActionListener(listener);
  }
}
