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
  /** The text without its mnemonic mark (the _ or & before the mnemonic letter; a doubled one stands for itself). */
  public static String removeMnemonic(String text) {
    return text.replaceAll("[_&]([_&]?)", "$1");
  }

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

  /** Enables or disables the component, and with recursively its children too. */
  public static void setEnabled(Component component, boolean enabled, boolean recursively) {
    component.setEnabled(enabled);
    if (recursively && component instanceof Container container) {
      for (Component child : container.getComponents()) setEnabled(child, enabled, true);
    }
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

  /** The colours a label's text may take. */
  public enum FontColor {
    NORMAL, BRIGHTER
  }

  public static Color getInactiveTextColor() {
    Color color = UIManager.getColor("textInactiveText");
    return color != null ? color : Color.gray;
  }

  /** The colour of the short help texts beside controls. */
  public static Color getContextHelpForeground() {
    Color color = UIManager.getColor("Label.infoForeground");
    return color != null ? color : Color.gray;
  }

  public static Color getTreeForeground() {
    Color color = UIManager.getColor("Tree.foreground");
    return color != null ? color : Color.black;
  }

  /** Font sizes relative to the label font. */
  public enum FontSize {
    NORMAL, SMALL, MINI
  }

  /** The label font, smaller for SMALL (2 points less) and MINI (4 points less). */
  public static Font getLabelFont(FontSize size) {
    Font font = UIManager.getFont("Label.font");
    if (font == null) font = new Font(Font.DIALOG, Font.PLAIN, 12);
    return switch (size) {
      case NORMAL -> font;
      case SMALL -> font.deriveFont(Math.max(1f, font.getSize2D() - 2));
      case MINI -> font.deriveFont(Math.max(1f, font.getSize2D() - 4));
    };
  }

  public static Font getLabelFont() {
    return getLabelFont(FontSize.NORMAL);
  }

  public static Font getTreeFont() {
    Font font = UIManager.getFont("Tree.font");
    return font != null ? font : getLabelFont();
  }

  public static Color getPanelBackground() {
    Color color = UIManager.getColor("Panel.background");
    return color != null ? color : Color.lightGray;
  }

  public static javax.swing.Icon getBalloonErrorIcon() {
    return com.intellij.icons.AllIcons.General.BalloonError;
  }

  public static javax.swing.Icon getBalloonInformationIcon() {
    return com.intellij.icons.AllIcons.General.BalloonInformation;
  }

  public static javax.swing.Icon getQuestionIcon() {
    return UIManager.getIcon("OptionPane.questionIcon");
  }

  /** Whether the component that has the focus is the component or inside it. */
  public static boolean isFocusAncestor(Component component) {
    Component owner = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    return owner != null && javax.swing.SwingUtilities.isDescendingFrom(owner, component);
  }

  /** Runs the runnable now on the event dispatch thread, else later on it. */
  public static void invokeLaterIfNeeded(Runnable runnable) {
    if (javax.swing.SwingUtilities.isEventDispatchThread()) runnable.run();
    else javax.swing.SwingUtilities.invokeLater(runnable);
  }

  /** Runs the runnable on the event dispatch thread and waits for it. */
  public static void invokeAndWaitIfNeeded(Runnable runnable) {
    if (javax.swing.SwingUtilities.isEventDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      javax.swing.SwingUtilities.invokeAndWait(runnable);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    catch (java.lang.reflect.InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException runtime) throw runtime;
      if (cause instanceof Error error) throw error;
      throw new IllegalStateException(cause);
    }
  }

  /** Computes the value on the event dispatch thread, waiting for it. */
  public static <T> T invokeAndWaitIfNeeded(com.intellij.openapi.util.Computable<T> computable) {
    java.util.concurrent.atomic.AtomicReference<T> result = new java.util.concurrent.atomic.AtomicReference<>();
    invokeAndWaitIfNeeded((Runnable)() -> result.set(computable.compute()));
    return result.get();
  }
}
