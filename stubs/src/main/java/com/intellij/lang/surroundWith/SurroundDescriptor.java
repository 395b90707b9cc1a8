// Stand-in for the platform's SurroundDescriptor: registered for a language (lang.surroundDescriptor), it picks the
// elements a selection covers and offers its surrounders for them.
package com.intellij.lang.surroundWith;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public interface SurroundDescriptor {
  PsiElement[] getElementsToSurround(PsiFile file, int startOffset, int endOffset);

  Surrounder[] getSurrounders();

  /** Whether only this descriptor's surrounders are offered where it finds elements. */
  boolean isExclusive();
}
