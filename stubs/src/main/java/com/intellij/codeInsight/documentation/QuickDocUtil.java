// Stand-in for the platform's QuickDocUtil: the quick documentation shown in a project; this host shows no popup, so
// there is none to update.
package com.intellij.codeInsight.documentation;

import com.intellij.openapi.project.Project;

public final class QuickDocUtil {
  private QuickDocUtil() {
  }

  public static DocumentationComponent getActiveDocComponent(Project project) {
    return null;
  }
}
