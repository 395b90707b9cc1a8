// Stand-in for the platform's NamedColorUtil: colours of the current look and feel by role.
package com.intellij.util.ui;

import java.awt.Color;

import javax.swing.UIManager;

public final class NamedColorUtil {
  private NamedColorUtil() {
  }

  public static Color getInactiveTextColor() {
    Color color = UIManager.getColor("Label.disabledForeground");
    return color != null ? color : Color.GRAY;
  }

  public static Color getBoundsColor() {
    Color color = UIManager.getColor("Separator.foreground");
    return color != null ? color : Color.LIGHT_GRAY;
  }
}
