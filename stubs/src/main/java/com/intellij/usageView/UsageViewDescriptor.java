// Stand-in for the platform's UsageViewDescriptor: what a refactoring's usage view shows (the elements it works on and the headers of their usages).
package com.intellij.usageView;

import com.intellij.psi.PsiElement;

public interface UsageViewDescriptor {
  PsiElement[] getElements();

  String getProcessedElementsHeader();

  String getCodeReferencesText(int usagesCount, int filesCount);

  default String getCommentReferencesText(int usagesCount, int filesCount) {
    return null;
  }
}
