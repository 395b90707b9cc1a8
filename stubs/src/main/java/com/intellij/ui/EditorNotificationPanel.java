// Stand-in for the platform's EditorNotificationPanel: a bar with a message on a background colour, links that run an
// action (one of them registered, in the panel's data context) and a close button that runs the close action; and its
// message statuses.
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

  /** A panel for the editor on the background given (none: the status's colour). */
  public EditorNotificationPanel(com.intellij.openapi.fileEditor.FileEditor fileEditor, Color backgroundColor,
                                 com.intellij.openapi.editor.colors.ColorKey backgroundColorKey, Status status) {
    // The editor and colour key are ignored in this stub; the platform takes the key's colour from
    // the editor's scheme when none is given.
    this(backgroundColor != null ? backgroundColor : colorOf(status));
  }

  public static Color getToolbarBackground() {
    return new Color(0xF7F8FA);
  }

  private static Color colorOf(Status status) {
    return switch (status) {
      case Info, Promo -> new Color(0xE6EEF7);
      case Success -> new Color(0xE6F5E6);
      case Warning -> new Color(0xFFF5DB);
      case Error -> new Color(0xFFE6E6);
    };
  }

  protected final JPanel myLinksPanel = new JPanel();

  /** Adds a link to the panel that runs the action when clicked. */
  public HyperlinkLabel createActionLabel(String text, Runnable action) {
    HyperlinkLabel link = new HyperlinkLabel(text);
    link.addHyperlinkListener(e -> action.run());
    if (myLinksPanel.getParent() == null) {
      myLinksPanel.setOpaque(false);
      add(myLinksPanel, BorderLayout.SOUTH);
    }
    myLinksPanel.add(link);
    return link;
  }

  /** Adds a link that performs the registered action of the id in the panel's data context. */
  public HyperlinkLabel createActionLabel(String text, String actionId) {
    return createActionLabel(text, () -> {
      com.intellij.openapi.actionSystem.AnAction action = com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(actionId);
      if (action == null) return;
      com.intellij.openapi.actionSystem.AnActionEvent event = com.intellij.openapi.actionSystem.AnActionEvent.createEvent(
        com.intellij.ide.DataManager.getInstance().getDataContext(this), null, getActionPlace(),
        com.intellij.openapi.actionSystem.ActionUiKind.NONE, null);
      action.update(event);
      if (event.getPresentation().isEnabled()) action.actionPerformed(event);
    });
  }

  /** The place the panel's actions are performed from. */
  protected String getActionPlace() {
    return com.intellij.openapi.actionSystem.ActionPlaces.UNKNOWN;
  }

  /** The intention that offers the panel's actions in the editor; none here. */
  public com.intellij.codeInsight.intention.IntentionActionWithOptions getIntentionAction() {
    return null;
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
