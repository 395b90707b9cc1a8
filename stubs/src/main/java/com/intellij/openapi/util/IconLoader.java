// Stand-in for the platform's IconLoader: loads an icon by its resource path through the icon manager.
package com.intellij.openapi.util;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

public final class IconLoader {
  private IconLoader() {
  }

  public static Icon getIcon(String path, ClassLoader classLoader) {
    return IconManager.getInstance().loadRasterizedIcon(path, classLoader, 0, 0);
  }

  /** The icon as shown disabled: the icon itself here (no greyed painting). */
  public static Icon getDisabledIcon(Icon icon) {
    return icon;
  }
}
