// Stand-in for the platform's HighlightDisplayLevel: the level an inspection reports at, and its severity.
package com.intellij.codeHighlighting;

import com.intellij.lang.annotation.HighlightSeverity;

public final class HighlightDisplayLevel {
  public static final HighlightDisplayLevel ERROR = new HighlightDisplayLevel(HighlightSeverity.ERROR);
  public static final HighlightDisplayLevel WARNING = new HighlightDisplayLevel(HighlightSeverity.WARNING);
  public static final HighlightDisplayLevel WEAK_WARNING = new HighlightDisplayLevel(HighlightSeverity.WEAK_WARNING);

  private final HighlightSeverity mySeverity;

  private HighlightDisplayLevel(HighlightSeverity severity) {
    mySeverity = severity;
  }

  /** The level of the given name ("ERROR", "WARNING", "WEAK WARNING"), or null. */
  public static HighlightDisplayLevel find(String name) {
    // Only these three levels exist here, so any other name gives null, though the platform has
    // more levels, such as DO_NOT_SHOW.
    for (HighlightDisplayLevel level : new HighlightDisplayLevel[]{ERROR, WARNING, WEAK_WARNING}) {
      if (level.mySeverity.getName().equals(name) || level.mySeverity.getName().replace(' ', '_').equals(name)) return level;
    }
    return null;
  }

  /** The level of the given severity, or null. */
  public static HighlightDisplayLevel find(HighlightSeverity severity) {
    for (HighlightDisplayLevel level : new HighlightDisplayLevel[]{ERROR, WARNING, WEAK_WARNING}) {
      if (level.mySeverity.equals(severity)) return level;
    }
    return null;
  }

  public HighlightSeverity getSeverity() {
    return mySeverity;
  }

  @Override
  public String toString() {
    return mySeverity.getName();
  }

  /** The icon the level is shown with: the error balloon's for errors, the warning balloon's for the others. */
  public javax.swing.Icon getIcon() {
    return this == ERROR ? com.intellij.icons.AllIcons.General.BalloonError : com.intellij.icons.AllIcons.General.BalloonWarning;
  }
}
