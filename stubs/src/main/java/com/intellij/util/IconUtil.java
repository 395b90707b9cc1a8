// Stand-in for the platform's IconUtil: the icons of list editors' buttons (blank icons that keep their path).
package com.intellij.util;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

public final class IconUtil {
  private static final Icon ADD = IconManager.getInstance().loadRasterizedIcon("general/add.svg", IconUtil.class.getClassLoader(), 0, 0);

  private IconUtil() {
  }

  public static Icon getAddIcon() {
    return ADD;
  }
}
