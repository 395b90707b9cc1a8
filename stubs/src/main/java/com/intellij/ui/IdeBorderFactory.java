// Stand-in for the platform's IdeBorderFactory: borders of the IDE's panels (plain Swing borders: titled, empty,
// rounded).
package com.intellij.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

public final class IdeBorderFactory {
  private static final int TITLE_INDENT = 10;

  private IdeBorderFactory() {
  }

  public static Border createTitledBorder(String title) {
    return createTitledBorder(title, true);
  }

  /** A border with a title over the panel; with an indent the content is moved in from the left. */
  public static Border createTitledBorder(String title, boolean hasIndent) {
    Border titled = BorderFactory.createTitledBorder(title);
    return hasIndent ? BorderFactory.createCompoundBorder(titled, BorderFactory.createEmptyBorder(0, TITLE_INDENT, 0, 0)) : titled;
  }

  public static Border createEmptyBorder(Insets insets) {
    return BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right);
  }

  public static Border createRoundedBorder() {
    return BorderFactory.createLineBorder(Color.GRAY, 1, true);
  }

  /** Titled borders as forms declare them (the form designer's border factory classes). */
  public static final class PlainSmallWithIndent {
    private PlainSmallWithIndent() {
    }

    public static TitledBorder createTitledBorder(Border border, String title, int justification, int position, Font font, Color color) {
      return BorderFactory.createTitledBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(0, TITLE_INDENT, 0, 0)),
                                              title, justification, position, font, color);
    }
  }

  public static final class PlainSmallWithoutIndent {
    private PlainSmallWithoutIndent() {
    }

    public static TitledBorder createTitledBorder(Border border, String title, int justification, int position, Font font, Color color) {
      return BorderFactory.createTitledBorder(border, title, justification, position, font, color);
    }
  }
}
