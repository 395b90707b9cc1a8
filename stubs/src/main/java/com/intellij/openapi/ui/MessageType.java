// Stand-in for the platform's MessageType: the kind of a message shown in a popup or notification.
package com.intellij.openapi.ui;

import com.intellij.notification.NotificationType;

public final class MessageType {
  public static final MessageType ERROR = new MessageType("ERROR", NotificationType.ERROR);
  public static final MessageType INFO = new MessageType("INFO", NotificationType.INFORMATION);
  public static final MessageType WARNING = new MessageType("WARNING", NotificationType.WARNING);

  private final String myName;
  private final NotificationType myNotificationType;

  private MessageType(String name, NotificationType notificationType) {
    myName = name;
    myNotificationType = notificationType;
  }

  public NotificationType toNotificationType() {
    return myNotificationType;
  }

  @Override
  public String toString() {
    return myName;
  }
}
