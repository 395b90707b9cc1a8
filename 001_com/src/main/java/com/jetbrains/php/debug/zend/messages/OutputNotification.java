package com.jetbrains.php.debug.zend.messages;

import org.jetbrains.annotations.NotNull;

/**
 * Output the script printed (type 2004).
 */
public class OutputNotification extends TextNotification {
  @NotNull
  public String getText() {
    // Header, server-error and file-start notifications have no such getter. Their text appears
    // only in toString.
    return myText;
  }
}
