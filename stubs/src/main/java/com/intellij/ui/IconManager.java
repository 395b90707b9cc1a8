// Stand-in for the platform's IconManager: the active icon loader; activating none selects the plain one.
package com.intellij.ui;

public class IconManager {
  private static volatile IconManager instance = new IconManager();

  public static IconManager getInstance() {
    return instance;
  }

  public static void activate(IconManager manager) {
    instance = manager != null ? manager : new IconManager();
  }
}
