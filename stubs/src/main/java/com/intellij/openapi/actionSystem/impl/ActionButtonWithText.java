// Stand-in for the platform's ActionButtonWithText: a toolbar button that shows its action's icon and text (a plain
// Swing label of at least the size given); its tooltip is worked out when it is shown.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.util.ui.JBInsets;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

public class ActionButtonWithText extends JLabel {
  private final Presentation myPresentation;

  /**
   * Action and place are ignored: unlike the platform's button, clicking this label runs no
   * action.
   */
  public ActionButtonWithText(@NotNull AnAction action, @NotNull Presentation presentation, @NotNull String place,
                              @NotNull Dimension minimumSize) {
    super(presentation.getText(), presentation.getIcon(), LEADING);
    myPresentation = presentation;
    setMinimumSize(minimumSize);
    setIconTextGap(iconTextSpace());
  }

  public @NotNull Presentation getPresentation() {
    return myPresentation;
  }

  /** The gap between the icon and the text. */
  protected int iconTextSpace() {
    return 4;
  }

  /** The space kept around the icon and the text. */
  protected @NotNull Insets getMargins() {
    return JBInsets.emptyInsets();
  }

  protected void updateToolTipText() {
    setToolTipText(myPresentation.getText());
  }

  @Override
  public void addNotify() {
    super.addNotify();
    updateToolTipText();
  }
}
