// Stand-in for the platform's InlineBanner: a panel showing an HTML message with a status, action links and an
// optional close button.
package com.intellij.ui;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.FlowLayout;

public class InlineBanner extends JPanel {
  private final JButton closeButton = new JButton("×");
  private Runnable closeAction = () -> setVisible(false);

  /**
   * Status ignored here; the platform colors the banner by it.
   */
  public InlineBanner(String message, EditorNotificationPanel.Status status) {
    super(new FlowLayout(FlowLayout.LEFT));
    add(new JLabel(message));
    closeButton.addActionListener(e -> closeAction.run());
    closeButton.setVisible(false);
    add(closeButton);
  }

  public InlineBanner addAction(String text, Runnable action) {
    JButton link = new JButton(text);
    link.addActionListener(e -> action.run());
    add(link, getComponentCount() - 1);
    return this;
  }

  public InlineBanner setCloseAction(Runnable action) {
    closeAction = action;
    return this;
  }

  public InlineBanner showCloseButton(boolean visible) {
    closeButton.setVisible(visible);
    return this;
  }
}
