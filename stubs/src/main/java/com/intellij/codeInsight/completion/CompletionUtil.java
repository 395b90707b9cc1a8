// Stand-in for the platform's CompletionUtil: the copy of a file that completion runs on is a file of its own here (its elements are not matched back to the original file), so an element is its own original.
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
