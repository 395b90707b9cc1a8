// Stand-in for the platform's LineMarkerProvider extension: gives the gutter markers of a file's elements, the quick
// ones element by element and the slow ones (which need resolving) for all the elements at once.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.List;

public interface LineMarkerProvider {
  LineMarkerInfo<?> getLineMarkerInfo(PsiElement element);

  default void collectSlowLineMarkers(List<? extends PsiElement> elements, Collection<? super LineMarkerInfo<?>> result) {
  }
}
