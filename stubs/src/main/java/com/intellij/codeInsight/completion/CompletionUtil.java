// Stand-in for the platform's CompletionUtil: completion works on the files themselves here (no copies), so an element is its own original.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;

public final class CompletionUtil {
  private CompletionUtil() {
  }

  public static <T extends PsiElement> T getOriginalElement(T element) {
    return element;
  }

  public static <T extends PsiElement> T getOriginalOrSelf(T element) {
    return element;
  }
}
