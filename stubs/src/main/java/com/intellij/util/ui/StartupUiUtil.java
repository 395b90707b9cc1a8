// Stand-in for the platform's StartupUiUtil: the look and feel's fonts and whether it is dark.
package com.intellij.util.ui;

import javax.swing.UIManager;
import java.awt.Font;

public final class StartupUiUtil {
  private StartupUiUtil() {
  }

  /** Whether the look and feel is dark (its panel background is dark). */
  public static boolean isDarkTheme() {
    return UIUtil.isUnderDarcula();
  }

  public static Font getLabelFont() {
    Font font = UIManager.getFont("Label.font");
    return font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 12);
  }
}
