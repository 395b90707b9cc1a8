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

  /** A panel for the editor with the status's colour. */
  public EditorNotificationPanel(com.intellij.openapi.fileEditor.FileEditor fileEditor, Status status) {
    this(colorOf(status));
  }

  public EditorNotificationPanel(Status status) {
    this(null, status);
  }

  private static Color colorOf(Status status) {
    return switch (status) {
      case Info, Promo -> new Color(0xE6EEF7);
      case Success -> new Color(0xE6F5E6);
      case Warning -> new Color(0xFFF5DB);
      case Error -> new Color(0xFFE6E6);
    };
  }

  private final JPanel links = new JPanel();

  /** Adds a link to the panel that runs the action when clicked. */
  public HyperlinkLabel createActionLabel(String text, Runnable action) {
    HyperlinkLabel link = new HyperlinkLabel(text);
    link.addHyperlinkListener(e -> action.run());
    if (links.getParent() == null) {
      links.setOpaque(false);
      add(links, BorderLayout.SOUTH);
    }
    links.add(link);
    return link;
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
