// Stand-in for the platform's MethodUpDownUtil: the sorted start offsets of elements.
package com.intellij.codeInsight.navigation;

import com.intellij.psi.PsiElement;

import java.util.Collection;

public final class MethodUpDownUtil {
  private MethodUpDownUtil() {
  }

  public static int[] offsetsFromElements(Collection<? extends PsiElement> elements) {
    return elements.stream().mapToInt(PsiElement::getTextOffset).sorted().distinct().toArray();
  }
}
