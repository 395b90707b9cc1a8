// Stand-in for the platform's BannerStartPagePromoter: a banner of the welcome screen (a header, a description, an
// image and an action button) that a plug-in offers; the subclass gives its parts and says when it is shown.
package com.intellij.openapi.wm;

import javax.swing.Icon;

public abstract class BannerStartPagePromoter {
  protected abstract String getHeaderLabel();

  protected abstract String getActionLabel();

  protected abstract String getDescription();

  protected abstract Icon getPromoImage();

  /** What the banner's button does. */
  protected abstract void runAction();

  /** Whether the banner is shown; [isEmptyState] tells that the welcome screen lists no projects. */
  public boolean canCreatePromo(boolean isEmptyState) {
    return isEmptyState;
  }
}
