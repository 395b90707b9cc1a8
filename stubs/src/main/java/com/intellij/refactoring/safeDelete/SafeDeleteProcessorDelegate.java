// Stand-in for the platform's SafeDeleteProcessorDelegate: a language's part of Safe Delete (registered under
// com.intellij.refactoring.safeDeleteProcessor): which elements it takes, their usages, what else goes with them, and
// the clean-up before an element is deleted.
package com.intellij.refactoring.safeDelete;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;

import java.util.Collection;
import java.util.List;

public interface SafeDeleteProcessorDelegate {
  ExtensionPointName<SafeDeleteProcessorDelegate> EP_NAME = ExtensionPointName.create("com.intellij.refactoring.safeDeleteProcessor");

  boolean handlesElement(PsiElement element);

  NonCodeUsageSearchInfo findUsages(PsiElement element, PsiElement[] allElementsToDelete, List<? super UsageInfo> result);

  Collection<? extends PsiElement> getElementsToSearch(PsiElement element, Collection<? extends PsiElement> allElementsToDelete);

  Collection<PsiElement> getAdditionalElementsToDelete(PsiElement element, Collection<? extends PsiElement> allElementsToDelete, boolean askUser);

  Collection<String> findConflicts(PsiElement element, PsiElement[] allElementsToDelete);

  UsageInfo[] preprocessUsages(Project project, UsageInfo[] usages);

  void prepareForDeletion(PsiElement element);

  boolean isToSearchInComments(PsiElement element);

  void setToSearchInComments(PsiElement element, boolean enabled);

  boolean isToSearchForTextOccurrences(PsiElement element);

  void setToSearchForTextOccurrences(PsiElement element, boolean enabled);
}
