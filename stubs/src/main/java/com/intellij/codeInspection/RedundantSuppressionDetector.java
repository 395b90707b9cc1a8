// Stand-in for the platform's RedundantSuppressionDetector: a suppressor that can tell which inspections a suppression
// names, and remove a suppression that suppresses nothing.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;

public interface RedundantSuppressionDetector {
  /** The ids the suppression at the element names, joined by commas, or null when it is no suppression. */
  String getSuppressionIds(PsiElement element);

  LocalQuickFix createRemoveRedundantSuppressionFix(String toolId);

  /** Whether the suppression at the element applies to the place for the inspection. */
  boolean isSuppressionFor(PsiElement elementWithSuppression, PsiElement place, String toolId);
}
