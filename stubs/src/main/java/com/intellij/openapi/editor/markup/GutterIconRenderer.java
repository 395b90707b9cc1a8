// Stand-in for the platform's GutterIconRenderer: the icon an editor shows in its gutter beside a line, its tooltip and
// the action a click runs.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.Icon;

public abstract class GutterIconRenderer {
  /** Where the icon stands in the gutter's icon area. */
  public enum Alignment {
    LEFT, RIGHT, CENTER
  }

  public abstract Icon getIcon();

  public String getTooltipText() {
    return null;
  }

  public AnAction getClickAction() {
    return null;
  }

  public Alignment getAlignment() {
    return Alignment.CENTER;
  }

  /** Whether a click on the icon navigates or runs its action (shown with a hand cursor). */
  public boolean isNavigateAction() {
    return false;
  }
}
