// Stand-in for the platform's SuggestedRefactoringProvider: watches declarations being edited to suggest a rename or a
// change of signature afterwards. This host watches no typing, so there is no watch to reset.
package com.intellij.refactoring.suggested;

import com.intellij.openapi.project.Project;

public class SuggestedRefactoringProvider {
  private static final SuggestedRefactoringProvider INSTANCE = new SuggestedRefactoringProvider();

  public static SuggestedRefactoringProvider getInstance(Project project) {
    return INSTANCE;
  }

  public void reset() {
  }
}
