// Stand-in for the platform's JBColor: a color with a light and a dark variant (the light one is used: the stand-in
// UI has the light theme), and the named colors of the look and feel.
package com.intellij.ui;

import javax.swing.UIManager;
import java.awt.Color;

public class JBColor extends Color {
  public static final JBColor gray = new JBColor(Color.gray, Color.gray);
  public static final JBColor MAGENTA = new JBColor(Color.magenta, Color.magenta);
  public static final JBColor DARK_GRAY = new JBColor(Color.darkGray, Color.darkGray);
  /** The background of panels in the look and feel. */
  public static final JBColor PanelBackground = lazy(JBColor::background);

  public JBColor(int rgb, int darkRgb) {
    super(rgb, (rgb >>> 24) != 0);
  }

  public JBColor(Color regular, Color dark) {
    super(regular.getRGB(), true);
  }

  /** A color that asks the supplier for its value each time it is used, so it follows the look and feel. */
  public static JBColor lazy(java.util.function.Supplier<? extends Color> supplier) {
    return new JBColor(supplier.get(), supplier.get()) {
      @Override
      public int getRGB() {
        return supplier.get().getRGB();
      }
    };
  }

  public static Color background() {
    Color color = UIManager.getColor("Panel.background");
    return color != null ? color : Color.white;
  }

  public static JBColor namedColor(String name, Color defaultColor) {
    Color color = UIManager.getColor(name);
    Color chosen = color != null ? color : defaultColor;
    return new JBColor(chosen, chosen);
  }
}
