// Stand-in for the platform's RequestResultProcessor: what a word search does with each occurrence of its word, given
// the element the occurrence stands in (each element from the leaf up) and the offset of the word in it.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.Processor;

public abstract class RequestResultProcessor {
  /**
   * Ignored here; the platform compares processors by these.
   */
  protected RequestResultProcessor(Object... equality) {
  }

  /** Hands the references found at the occurrence to the consumer; false when the consumer asked to stop. */
  public abstract boolean processTextOccurrence(PsiElement element, int offsetInElement, Processor<? super PsiReference> consumer);
}
