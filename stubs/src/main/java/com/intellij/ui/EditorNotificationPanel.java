// Stand-in for the platform's EditorNotificationPanel: only its message statuses are used here.
package com.intellij.ui;

public class EditorNotificationPanel {
  public enum Status { Info, Success, Warning, Error, Promo }
}
