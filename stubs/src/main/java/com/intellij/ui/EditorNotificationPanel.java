// Stand-in for the platform's EditorNotificationPanel: a bar with a message on a background colour and a close button
// that runs the close action; and its message statuses.
package com.intellij.ui;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Color;

public class EditorNotificationPanel extends JPanel {
  public enum Status { Info, Success, Warning, Error, Promo }

  private final JLabel label = new JLabel();
  private final JButton close = new JButton("\u00d7");
  private Runnable closeAction;

  public EditorNotificationPanel() {
    super(new BorderLayout());
    add(label, BorderLayout.CENTER);
    close.addActionListener(e -> { if (closeAction != null) closeAction.run(); });
    add(close, BorderLayout.EAST);
  }

  public EditorNotificationPanel(Color background) {
    this();
    setBackground(background);
  }

  public String getText() {
    return label.getText();
  }

  public void setText(String text) {
    label.setText(text);
  }

  public void setCloseAction(Runnable action) {
    closeAction = action;
  }
}
