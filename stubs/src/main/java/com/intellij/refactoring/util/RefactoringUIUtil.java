// Stand-in for the platform's RefactoringUIUtil: how refactoring messages name an element ("method foo", with its
// container: "method foo of php class A").
package com.intellij.refactoring.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.usageView.UsageViewUtil;

public final class RefactoringUIUtil {
  private RefactoringUIUtil() {
  }

  public static String getDescription(PsiElement element, boolean includeParent) {
    String description = UsageViewUtil.getType(element) + " " + name(element);
    if (includeParent) {
      for (PsiElement parent = element.getParent(); parent != null && !(parent instanceof PsiFile); parent = parent.getParent()) {
        if (parent instanceof PsiNamedElement named && named.getName() != null) {
          return description + " of " + UsageViewUtil.getType(parent) + " " + named.getName();
        }
      }
    }
    return description;
  }

  private static String name(PsiElement element) {
    String name = element instanceof PsiNamedElement named ? named.getName() : null;
    return name != null ? name : element.getText();
  }
}
