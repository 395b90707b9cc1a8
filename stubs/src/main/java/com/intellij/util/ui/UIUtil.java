// Stand-in for the platform's UIUtil: colors of the look and feel and a CSS rule for a font.
package com.intellij.util.ui;

import com.intellij.util.containers.JBTreeTraverser;

import javax.swing.UIManager;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;

public final class UIUtil {
  private UIUtil() {
  }

  /** Whether the look and feel is a dark one: here, whether the panel background is dark. */
  /** The first component of the class in the component's tree (the component itself included), or null. */
  public static <T extends java.awt.Component> T findComponentOfType(javax.swing.JComponent parent, Class<T> cls) {
    if (parent == null) return null;
    if (cls.isInstance(parent)) return cls.cast(parent);
    for (java.awt.Component child : parent.getComponents()) {
      if (child instanceof javax.swing.JComponent jChild) {
        T found = findComponentOfType(jChild, cls);
        if (found != null) return found;
      }
    }
    return null;
  }

  public static boolean isUnderDarcula() {
    Color background = UIManager.getColor("Panel.background");
    return background != null && (background.getRed() + background.getGreen() + background.getBlue()) / 3 < 128;
  }

  public static javax.swing.Icon getBalloonWarningIcon() {
    return com.intellij.icons.AllIcons.General.BalloonWarning;
  }

  public static Color getLabelDisabledForeground() {
    Color color = UIManager.getColor("Label.disabledForeground");
    return color != null ? color : Color.gray;
  }

  /** A CSS rule for the body in the font and colors given (null colors are left out). */
  public static String getCssFontDeclaration(Font font, Color foreground, Color linkForeground, String liImg) {
    StringBuilder css = new StringBuilder("body {font-family: '").append(font.getFamily()).append("'; font-size: ")
      .append(font.getSize()).append("pt;");
    if (foreground != null) css.append(" color: ").append(hex(foreground)).append(';');
    css.append("}");
    if (linkForeground != null) css.append(" a {color: ").append(hex(linkForeground)).append(";}");
    return css.toString();
  }

  /** Walks a component and the components inside it. */
  public static JBTreeTraverser<Component> uiTraverser(Component root) {
    return new JBTreeTraverser<>(root, c -> c instanceof Container ? Arrays.asList(((Container)c).getComponents()) : List.of());
  }

  /** Lays out the component and every component inside it. */
  public static void layoutRecursively(Component component) {
    for (Component c : uiTraverser(component).preOrderDfsTraversal()) c.doLayout();
  }

  public static Color toAlpha(Color color, int alpha) {
    return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
  }

  private static String hex(Color color) {
    return String.format("#%06x", color.getRGB() & 0xffffff);
  }

  /** The sizes a label's font may take. */
  public enum ComponentStyle {
    LARGE, REGULAR, SMALL, MINI
  }
}
