// Stand-in for the platform's JBFont: the UI's label font and its derived sizes and styles.
package com.intellij.util.ui;

import javax.swing.UIManager;
import java.awt.Font;

public class JBFont extends Font {
  private JBFont(Font font) {
    super(font);
  }

  public static JBFont regular() {
    Font font = UIManager.getFont("Label.font");
    return new JBFont(font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 13));
  }

  /** The font of a first-level heading. */
  public static JBFont h1() {
    return regular().biggerOn(9).asBold();
  }

  public static JBFont medium() {
    return regular().biggerOn(1);
  }

  public JBFont biggerOn(float size) {
    return deriveFont(getSize2D() + size);
  }

  public JBFont asBold() {
    return new JBFont(deriveFont(Font.BOLD));
  }

  @Override
  public JBFont deriveFont(float size) {
    return new JBFont(super.deriveFont(size));
  }
}
