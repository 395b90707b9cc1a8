// Stand-in for the platform's MessageType: the kind of a message shown in a popup or notification.
package com.intellij.openapi.ui;

import com.intellij.notification.NotificationType;

import javax.swing.Icon;
import javax.swing.UIManager;
import java.awt.Color;

/**
 * Icons come from the Swing look and feel's option-pane keys, which may give null, rather than the
 * platform's own notification icons.
 */
public final class MessageType {
  public static final MessageType ERROR = new MessageType("ERROR", NotificationType.ERROR, "OptionPane.errorIcon", new Color(0xFFDCDC));
  public static final MessageType INFO = new MessageType("INFO", NotificationType.INFORMATION, "OptionPane.informationIcon", new Color(0xE6EEF7));
  public static final MessageType WARNING = new MessageType("WARNING", NotificationType.WARNING, "OptionPane.warningIcon", new Color(0xF9F3DC));

  private final String myName;
  private final NotificationType myNotificationType;
  private final String myIconKey;
  private final Color myPopupBackground;

  private MessageType(String name, NotificationType notificationType, String iconKey, Color popupBackground) {
    myName = name;
    myNotificationType = notificationType;
    myIconKey = iconKey;
    myPopupBackground = popupBackground;
  }

  /** The look and feel's icon for messages of this kind. */
  public Icon getDefaultIcon() {
    return UIManager.getIcon(myIconKey);
  }

  public Color getPopupBackground() {
    return myPopupBackground;
  }

  public NotificationType toNotificationType() {
    return myNotificationType;
  }

  @Override
  public String toString() {
    return myName;
  }
}
