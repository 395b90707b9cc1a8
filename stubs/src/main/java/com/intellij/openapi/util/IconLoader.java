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

  /** An icon loaded when it is first painted or measured. */
  public static Icon createLazy(java.util.function.Supplier<? extends Icon> loader) {
    return new Icon() {
      private Icon myIcon;

      private Icon icon() {
        if (myIcon == null) myIcon = loader.get();
        return myIcon;
      }

      @Override
      public void paintIcon(java.awt.Component c, java.awt.Graphics g, int x, int y) {
        icon().paintIcon(c, g, x, y);
      }

      @Override
      public int getIconWidth() {
        return icon().getIconWidth();
      }

      @Override
      public int getIconHeight() {
        return icon().getIconHeight();
      }
    };
  }
}
