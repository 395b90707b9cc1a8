// Stand-in for the platform's IconManager: hands out icons by resource path (no icon renderer here: each icon
// is a blank 16x16 square that remembers its path).
package com.intellij.ui;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public class IconManager {
  private static volatile IconManager instance = new IconManager();

  public static IconManager getInstance() {
    return instance;
  }

  /** Makes [manager] the one handed out; none selects the plain one. */
  public static void activate(IconManager manager) {
    instance = manager != null ? manager : new IconManager();
  }

  /** The icon the evaluator computes for the parameter (here at once), the base icon when it gives none. */
  public <T> Icon createDeferredIcon(Icon base, T param, kotlin.jvm.functions.Function1<? super T, ? extends Icon> evaluator) {
    Icon icon = evaluator.invoke(param);
    return icon != null ? icon : base;
  }

  public Icon loadRasterizedIcon(String path, ClassLoader classLoader, int cacheKey, int flags) {
    return new PathIcon(path);
  }

  public Icon loadRasterizedIcon(String path, String expUIPath, ClassLoader classLoader, int cacheKey, int flags) {
    return new PathIcon(path);
  }

  public com.intellij.ui.icons.RowIcon createRowIcon(int iconCount) {
    return new com.intellij.ui.icons.RowIcon(iconCount);
  }

  public com.intellij.ui.icons.RowIcon createRowIcon(Icon... icons) {
    return new com.intellij.ui.icons.RowIcon(icons);
  }

  /** The platform's own icon of the given kind. */
  public Icon getPlatformIcon(PlatformIcons icon) {
    return new PathIcon("platform/" + icon.name() + ".svg");
  }

  private record PathIcon(String path) implements Icon {
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
      return 16;
    }

    @Override
    public int getIconHeight() {
      return 16;
    }
  }
}
