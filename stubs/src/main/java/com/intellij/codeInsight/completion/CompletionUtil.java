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

  /** The part of the element's text before the offset that is an identifier: identifier-part characters back from the offset, from the first that may start one. */
  public static String findIdentifierPrefix(PsiElement insertedElement, int offset, com.intellij.patterns.ElementPattern<Character> idPart,
                                            com.intellij.patterns.ElementPattern<Character> idStart) {
    if (insertedElement == null) return "";
    String text = insertedElement.getText();
    int end = offset - insertedElement.getTextRange().getStartOffset();
    if (end < 0 || end > text.length()) return "";
    int start = end;
    while (start > 0 && idPart.accepts(text.charAt(start - 1))) start--;
    while (start < end && !idStart.accepts(text.charAt(start))) start++;
    return text.substring(start, end);
  }
}
