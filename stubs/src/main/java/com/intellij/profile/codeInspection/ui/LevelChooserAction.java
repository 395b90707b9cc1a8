// Stand-in for the platform's LevelChooserAction: the severities an inspection's level can be chosen from.
package com.intellij.profile.codeInspection.ui;

import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.lang.annotation.HighlightSeverity;

import java.util.List;

public final class LevelChooserAction {
  private LevelChooserAction() {
  }

  /** The registrar's severities, most severe first. */
  public static List<HighlightSeverity> getSeverities(SeverityRegistrar registrar) {
    return registrar.getAllSeverities();
  }
}
