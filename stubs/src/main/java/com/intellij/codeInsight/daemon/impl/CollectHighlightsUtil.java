// Stand-in for the platform's CollectHighlightsUtil: the elements of a file within a range, and their common parent.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class CollectHighlightsUtil {
  private CollectHighlightsUtil() {
  }

  /** The elements of the file that lie within the range, children before their parents. */
  public static @NotNull List<PsiElement> getElementsInRange(@NotNull PsiElement root, int startOffset, int endOffset) {
    List<PsiElement> result = new ArrayList<>();
    for (PsiElement element : SyntaxTraverser.psiTraverser(root).postOrderDfsTraversal()) {
      if (element.getTextRange().getStartOffset() >= startOffset && element.getTextRange().getEndOffset() <= endOffset) result.add(element);
    }
    return result;
  }

  /** The smallest element that holds the whole range (the file, when no smaller one does). */
  public static PsiElement findCommonParent(@NotNull PsiFile root, int startOffset, int endOffset) {
    if (startOffset == endOffset) return null;
    PsiElement left = root.findElementAt(startOffset);
    PsiElement right = root.findElementAt(endOffset - 1);
    if (left == null || right == null) return null;
    PsiElement parent = PsiTreeUtil.findCommonParent(left, right);
    while (parent != null && parent != root && parent.getTextRange().getStartOffset() > startOffset) parent = parent.getParent();
    return parent;
  }
}
