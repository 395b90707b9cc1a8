// Stand-in for the platform's JBLabel: a plain Swing label (component styles change its font size).
package com.intellij.ui.components;

import com.intellij.util.ui.UIUtil;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class JBLabel extends JLabel {
  public JBLabel() {
  }

  public JBLabel(String text) {
    super(text);
  }

  public JBLabel(String text, UIUtil.ComponentStyle style) {
    super(text);
    setComponentStyle(style);
  }

  /** A label in the style's font size; a brighter one is painted in the disabled text colour. */
  public JBLabel(String text, UIUtil.ComponentStyle style, UIUtil.FontColor fontColor) {
    this(text, style);
    // Shifts the current size, so repeated calls add up; the platform sets a fixed font for each
    // style.
    if (fontColor == UIUtil.FontColor.BRIGHTER) setForeground(javax.swing.UIManager.getColor("Label.disabledForeground"));
  }

  public JBLabel(Icon icon) {
    super(icon);
  }

  public JBLabel(String text, Icon icon, int horizontalAlignment) {
    super(text, icon, horizontalAlignment);
  }

  public JBLabel setComponentStyle(UIUtil.ComponentStyle style) {
    float size = getFont().getSize2D();
    switch (style) {
      case LARGE -> size += 2;
      case SMALL -> size -= 2;
      case MINI -> size -= 4;
      default -> {
      }
    }
    setFont(getFont().deriveFont(size));
    return this;
  }

  /** Aligns this label with another component: here it only keeps the other's preferred height. */
  public void setAnchor(JComponent anchor) {
    if (anchor != null) setPreferredSize(new java.awt.Dimension(getPreferredSize().width, anchor.getPreferredSize().height));
  }
}
