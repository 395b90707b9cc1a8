// Stand-in for the platform's CheckinHandler: takes part in a commit (here: offers an option of the commit dialog).
package com.intellij.openapi.vcs.checkin;

import com.intellij.openapi.vcs.ui.RefreshableOnComponent;

public abstract class CheckinHandler {
  /** A handler that takes no part. */
  public static final CheckinHandler DUMMY = new CheckinHandler() {
  };

  /** The option shown in the commit dialog before the commit; none by default. */
  public RefreshableOnComponent getBeforeCheckinConfigurationPanel() {
    return null;
  }
}
