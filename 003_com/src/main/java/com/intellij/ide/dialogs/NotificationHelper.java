package com.intellij.ide.dialogs;

/** The shared control-flow keys the dialogs of this package read; unset (null) until something sets them. */
final class NotificationHelper {
  private static volatile String key;

  private NotificationHelper() {
  }

  static String getSessionKey() {
    return key;
  }

  /**
   * Returns the same field as getSessionKey(), so both give one value.
   */
  static String getToken() {
    return key;
  }
}
