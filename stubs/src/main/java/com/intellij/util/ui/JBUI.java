// Stand-in for the platform's JBUI: sizes, insets, borders and fonts for a Swing UI at a scale of 1.
package com.intellij.util.ui;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;
import java.awt.Color;
import java.awt.Insets;

/**
 * Each helper builds its value straight from its arguments with Swing's Insets, Dimension and
 * BorderFactory, or reads it from UIManager, with no scaling step in between.
 */
public final class JBUI {
  private JBUI() {
  }

  /**
   * Returns the size unchanged, unlike the platform's JBUI, which multiplies it by the current UI
   * scale factor.
   */
  public static int scale(int size) {
    return size;
  }

  public static JBInsets insets(int top, int left, int bottom, int right) {
    return JBInsets.create(null, new Insets(top, left, bottom, right));
  }

  public static java.awt.Dimension size(int width, int height) {
    return new java.awt.Dimension(width, height);
  }

  public static JBInsets insets(int all) {
    return insets(all, all, all, all);
  }

  public static java.awt.Dimension size(int size) {
    return size(size, size);
  }

  public static Insets insetsRight(int right) {
    return insets(0, 0, 0, right);
  }

  public static Insets insetsLeft(int left) {
    return insets(0, left, 0, 0);
  }

  public static Insets insetsTop(int top) {
    return new Insets(top, 0, 0, 0);
  }

  public static Insets insetsBottom(int bottom) {
    return new Insets(0, 0, bottom, 0);
  }

  public static Insets emptyInsets() {
    return new Insets(0, 0, 0, 0);
  }

  public static final class Borders {
    private Borders() {
    }

    public static Border empty() {
      return BorderFactory.createEmptyBorder();
    }

    public static Border empty(int all) {
      return BorderFactory.createEmptyBorder(all, all, all, all);
    }

    public static Border empty(int vertical, int horizontal) {
      return BorderFactory.createEmptyBorder(vertical, horizontal, vertical, horizontal);
    }

    public static Border empty(int top, int left, int bottom, int right) {
      return BorderFactory.createEmptyBorder(top, left, bottom, right);
    }

    /** An empty border of the insets; insets made by {@link JBInsets#create} are worked out each time they are read. */
    public static Border empty(Insets insets) {
      return new javax.swing.border.AbstractBorder() {
        @Override
        public Insets getBorderInsets(java.awt.Component c, Insets target) {
          Insets current = insets instanceof JBInsets jb ? jb.getUnscaled() : insets;
          target.set(current.top, current.left, current.bottom, current.right);
          return target;
        }
      };
    }

    public static Border emptyTop(int top) {
      return empty(top, 0, 0, 0);
    }

    public static Border emptyRight(int right) {
      return empty(0, 0, 0, right);
    }

    public static Border customLine(Color color) {
      return BorderFactory.createLineBorder(color);
    }

    public static Border customLine(Color color, int top, int left, int bottom, int right) {
      return BorderFactory.createMatteBorder(top, left, bottom, right, color);
    }

    public static Border compound(Border outside, Border inside) {
      return BorderFactory.createCompoundBorder(outside, inside);
    }
  }

  public static final class Fonts {
    private Fonts() {
    }

    public static JBFont smallFont() {
      return JBFont.regular().deriveFont(JBFont.regular().getSize2D() - 2);
    }
  }

  public static final class CurrentTheme {
    private CurrentTheme() {
    }

    public static final class Validator {
      private Validator() {
      }

      public static Color warningBackgroundColor() {
        return com.intellij.ui.JBColor.namedColor("ValidationTooltip.warningBackground", new Color(0xF5E6C9));
      }
    }

    public static final class LicenseDialog {
      private LicenseDialog() {
      }

      public static Color getSeparatorColor() {
        return UIManager.getColor("Separator.foreground");
      }

      public static final class LicenseServer {
        private LicenseServer() {
        }

        public static Color getSeparatorColor() {
          return LicenseDialog.getSeparatorColor();
        }
      }
    }
  }

  public static java.awt.Dimension emptySize() {
    return new java.awt.Dimension(0, 0);
  }
}
