// Stand-in for the platform's DarculaCheckBoxUI: the check box look, which tells where a check box draws its text.
package com.intellij.ide.ui.laf.darcula.ui;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicCheckBoxUI;
import java.awt.Insets;
import java.awt.Rectangle;

public class DarculaCheckBoxUI extends BasicCheckBoxUI {
  /** The bounds of the button's text, laid out beside its box as the button draws them. */
  public Rectangle getTextRect(AbstractButton button) {
    Insets insets = button.getInsets();
    Rectangle view = new Rectangle(insets.left, insets.top, button.getWidth() - insets.left - insets.right,
                                   button.getHeight() - insets.top - insets.bottom);
    Rectangle icon = new Rectangle();
    Rectangle text = new Rectangle();
    SwingUtilities.layoutCompoundLabel(button, button.getFontMetrics(button.getFont()), button.getText(), getDefaultIcon(),
                                       button.getVerticalAlignment(), button.getHorizontalAlignment(),
                                       button.getVerticalTextPosition(), button.getHorizontalTextPosition(), view, icon, text,
                                       button.getIconTextGap());
    return text;
  }
}
