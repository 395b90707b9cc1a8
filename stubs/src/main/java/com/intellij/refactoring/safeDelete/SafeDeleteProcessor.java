// Stand-in for the platform's SafeDeleteProcessor: the generic usage search of Safe Delete (the references to an
// element from outside the elements being deleted).
package com.intellij.refactoring.safeDelete;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.usageView.UsageInfo;

import java.util.List;

public final class SafeDeleteProcessor {
  private SafeDeleteProcessor() {
  }

  /** Adds a usage for each reference to the element in the scope that is not inside an element being deleted. */
  public static void findGenericElementUsages(PsiElement element, List<? super UsageInfo> result, PsiElement[] allElementsToDelete,
                                              SearchScope scope) {
    Condition<PsiElement> insideDeleted = getDefaultInsideDeletedCondition(allElementsToDelete);
    for (PsiReference reference : ReferencesSearch.search(element, scope).asIterable()) {
      if (!insideDeleted.value(reference.getElement())) result.add(new UsageInfo(reference));
    }
  }

  /** Whether a place lies inside one of the elements. */
  public static Condition<PsiElement> getDefaultInsideDeletedCondition(PsiElement[] elements) {
    return place -> {
      for (PsiElement element : elements) {
        if (PsiTreeUtil.isAncestor(element, place, false)) return true;
      }
      return false;
    };
  }
}
