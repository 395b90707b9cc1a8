// Stand-in for the platform's SingleInspectionProfilePanel (the inspection profile's settings panel): here only how a severity is named to the user.
package com.intellij.profile.codeInspection.ui;

import com.intellij.lang.annotation.HighlightSeverity;

public final class SingleInspectionProfilePanel {
  private SingleInspectionProfilePanel() {
  }

  /** The severity's name as shown: each word capitalized, the rest lower case ("WEAK WARNING" is "Weak Warning"). */
  public static String renderSeverity(HighlightSeverity severity) {
    StringBuilder result = new StringBuilder();
    for (String word : severity.getName().toLowerCase(java.util.Locale.ROOT).split(" ")) {
      if (word.isEmpty()) continue;
      if (result.length() > 0) result.append(' ');
      result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
    }
    return result.toString();
  }
}
