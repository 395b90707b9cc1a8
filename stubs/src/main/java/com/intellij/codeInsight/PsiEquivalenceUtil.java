// Stand-in for the platform's PsiEquivalenceUtil: whether two PSI trees are the same code (same node types and
// token texts, whitespace and maybe comments aside; where both resolve, to elements the comparator finds equal).
package com.intellij.codeInsight;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class PsiEquivalenceUtil {
  private PsiEquivalenceUtil() {
  }

  /** Equivalent as above, two resolved elements being alike when the comparator finds them equal (or when equal, without one). */
  public static boolean areEquivalent(PsiElement element1, PsiElement element2, Comparator<? super PsiElement> resolvedElementsComparator,
                                      boolean areCommentsSignificant) {
    // In this stub, a reference that resolves to null matches anything.
    return areEquivalent(element1, element2, resolvedElementsComparator == null ? null : (a, b) -> {
      PsiElement resolved1 = a.resolve();
      PsiElement resolved2 = b.resolve();
      return resolved1 == null || resolved2 == null || resolvedElementsComparator.compare(resolved1, resolved2) == 0;
    }, null, null, areCommentsSignificant);
  }

  public static boolean areEquivalent(PsiElement element1, PsiElement element2,
                                      java.util.function.BiPredicate<? super PsiReference, ? super PsiReference> resolvedReferencesComparator,
                                      Comparator<? super PsiElement> leafElementsComparator,
                                      Condition<? super PsiElement> isElementSignificantCondition, boolean areCommentsSignificant) {
    if (element1 == element2) return true;
    if (element1 == null || element2 == null || element1.getNode() == null || element2.getNode() == null) return false;
    if (element1.getNode().getElementType() != element2.getNode().getElementType()) return false;
    List<PsiElement> children1 = significantChildren(element1, isElementSignificantCondition, areCommentsSignificant);
    List<PsiElement> children2 = significantChildren(element2, isElementSignificantCondition, areCommentsSignificant);
    if (children1.size() != children2.size()) return false;
    if (children1.isEmpty()) {
      // A leaf returns here, so its reference is never compared; the platform's check compares the
      // references of leaves too.
      return leafElementsComparator != null ? leafElementsComparator.compare(element1, element2) == 0 : element1.textMatches(element2);
    }
    PsiReference reference1 = element1.getReference();
    PsiReference reference2 = element2.getReference();
    // Here references count only when both elements have one and a comparator is given; the
    // platform's check fails when just one has a reference, and without a comparator it needs both
    // to resolve to the same element.
    if (reference1 != null && reference2 != null && resolvedReferencesComparator != null
        && !resolvedReferencesComparator.test(reference1, reference2)) {
      return false;
    }
    for (int i = 0; i < children1.size(); i++) {
      if (!areEquivalent(children1.get(i), children2.get(i), resolvedReferencesComparator, leafElementsComparator,
                         isElementSignificantCondition, areCommentsSignificant)) {
        return false;
      }
    }
    return true;
  }

  /** The same code, whitespace and comments aside. */
  public static boolean areElementsEquivalent(PsiElement element1, PsiElement element2) {
    return areEquivalent(element1, element2, null, null, null, false);
  }

  private static List<PsiElement> significantChildren(PsiElement element, Condition<? super PsiElement> isSignificant, boolean comments) {
    List<PsiElement> result = new ArrayList<>();
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PsiWhiteSpace || !comments && child instanceof PsiComment) continue;
      if (isSignificant != null && !isSignificant.value(child)) continue;
      result.add(child);
    }
    return result;
  }

  /** The children that count when comparing: no whitespace, comments only if significant, and those the condition keeps. */
  public static PsiElement[] getFilteredChildren(PsiElement element, Condition<? super PsiElement> isElementSignificantCondition,
                                                 boolean areCommentsSignificant) {
    return significantChildren(element, isElementSignificantCondition, areCommentsSignificant).toArray(PsiElement.EMPTY_ARRAY);
  }
}
