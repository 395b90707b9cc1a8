// Stand-in for the platform's UISettings: the user's appearance settings (the defaults: lists wrap around when
// scrolled past an end).
package com.intellij.ide.ui;

public final class UISettings {
  private static final UISettings INSTANCE = new UISettings();

  private boolean myCycleScrolling = true;
  private int myFontSize = 13;

  private UISettings() {
  }

  public static UISettings getInstance() {
    return INSTANCE;
  }

  /** Whether actions show the rich help tooltips (on, the default). */
  public static boolean isIdeHelpTooltipEnabled() {
    return true;
  }

  public boolean getCycleScrolling() {
    return myCycleScrolling;
  }

  /** The size of the user interface's font, in points. */
  public int getFontSize() {
    return myFontSize;
  }
}
