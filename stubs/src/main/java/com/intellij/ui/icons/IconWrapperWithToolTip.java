// Stand-in for the platform's IconWrapperWithToolTip: an icon that paints as the icon it wraps and has a tooltip,
// computed each time it is asked for.
package com.intellij.ui.icons;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;
import java.util.function.Supplier;

public class IconWrapperWithToolTip implements Icon {
  private final Icon myIcon;
  private final Supplier<String> myToolTip;

  public IconWrapperWithToolTip(Icon icon, Supplier<String> toolTip) {
    myIcon = icon;
    myToolTip = toolTip;
  }

  public String getToolTip() {
    return myToolTip.get();
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    if (myIcon != null) myIcon.paintIcon(c, g, x, y);
  }

  @Override
  public int getIconWidth() {
    return myIcon == null ? 0 : myIcon.getIconWidth();
  }

  @Override
  public int getIconHeight() {
    return myIcon == null ? 0 : myIcon.getIconHeight();
  }
}
