// Stand-in for the platform's icon set: each icon is the plain one the IconManager loads for its path.
package com.intellij.icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

public final class AllIcons {
  private static Icon load(String path) {
    return IconManager.getInstance().loadRasterizedIcon(path, AllIcons.class.getClassLoader(), 0, 0);
  }

  public static final class General {
    public static final Icon BalloonError = load("general/balloonError.svg");
    public static final Icon BalloonInformation = load("general/balloonInformation.svg");
    public static final Icon InspectionsOK = load("general/inspectionsOK.svg");
  }

  public static final class Ide {
    public static final Icon External_link_arrow = load("ide/external_link_arrow.svg");
  }
}
