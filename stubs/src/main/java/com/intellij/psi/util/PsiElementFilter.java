// Stand-in for the platform's PsiElementFilter: which elements of a tree a walk collects.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;

@FunctionalInterface
public interface PsiElementFilter {
  boolean isAccepted(PsiElement element);
}
