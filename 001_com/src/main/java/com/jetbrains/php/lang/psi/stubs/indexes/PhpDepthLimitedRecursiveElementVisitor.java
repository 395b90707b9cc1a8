/*
 * Walks the PSI tree like its parent visitor but skips any element more than 100 levels down,
 * together with its subtree, and checks for cancellation at each visited element.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Recursive visitor that stops descending below {@link #DEPTH_LIMIT} levels to prevent stack overflow.
 */
public class PhpDepthLimitedRecursiveElementVisitor extends PhpRecursiveElementVisitor {
  private int myDepth = 0;
  private static final int DEPTH_LIMIT = 100;

  @Override
  public void visitElement(@NotNull PsiElement element) {
    if (myDepth < DEPTH_LIMIT) {
      myDepth++;
      try {
        ProgressIndicatorProvider.checkCanceled();
        super.visitElement(element);
      }
      finally {
        // Done in finally so the counter is restored even when the walk is cancelled or throws.
        myDepth--;
      }
    }
  }
}
