// Stand-in for the platform's MinimizeButton: the popup's button that hides it, with its tooltip.
package com.intellij.openapi.ui.popup.util;

public class MinimizeButton {
  private final String myTooltip;

  public MinimizeButton(String tooltip) {
    myTooltip = tooltip;
  }

  public String getTooltip() {
    return myTooltip;
  }
}
