// Stand-in for the platform's SuppressionUtil: reading lists of suppressed inspection ids, and asking the languages'
// registered suppressors whether an inspection is suppressed at a place.
package com.intellij.codeInspection;

import com.intellij.lang.LanguageExtension;
import com.intellij.psi.PsiElement;

public final class SuppressionUtil {
  /** The id that suppresses every inspection. */
  public static final String ALL = "ALL";

  private static final LanguageExtension<InspectionSuppressor> SUPPRESSORS = new LanguageExtension<>("com.intellij.lang.inspectionSuppressor");

  private SuppressionUtil() {
  }

  /** Whether a list of ids (separated by commas or blanks) names the inspection, or suppresses them all. */
  public static boolean isInspectionToolIdMentioned(String inspectionsList, String inspectionToolId) {
    for (String id : inspectionsList.split("[,\\s]+")) {
      String trimmed = id.trim();
      if (trimmed.equals(inspectionToolId) || trimmed.equals(ALL)) return true;
    }
    return false;
  }

  /** Whether a suppressor registered for the place's language suppresses the inspection there. */
  public static boolean inspectionResultSuppressed(PsiElement place, InspectionProfileEntry tool) {
    for (InspectionSuppressor suppressor : SUPPRESSORS.allForLanguage(place.getLanguage())) {
      if (suppressor.isSuppressedFor(place, tool.getShortName())) return true;
    }
    return false;
  }
}
