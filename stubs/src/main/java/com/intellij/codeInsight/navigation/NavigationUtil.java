// Stand-in for the platform's NavigationUtil: popups of navigation targets.
package com.intellij.codeInsight.navigation;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;

public final class NavigationUtil {
  private NavigationUtil() {
  }

  /** Closes the popup when the indexes are not ready, as its targets may be stale (the host tells of no later change). */
  public static void hidePopupIfDumbModeStarts(JBPopup popup, Project project) {
    if (DumbService.isDumb(project)) popup.cancel();
  }
}
