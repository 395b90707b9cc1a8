/*
 * Offers the if surrounder for a selection that, once whitespace is trimmed from its ends, matches
 * exactly one PHP expression. The trimming is shared with the statements descriptor, and each
 * surrounder then decides for itself whether it applies. The descriptor is not exclusive, so
 * surrounders from other descriptors are offered alongside it.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.lang.surroundWith.SurroundDescriptor;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import org.jetbrains.annotations.NotNull;

/**
 * Surround With for the one expression a selection covers (if).
 */
public final class PhpExpressionSurroundDescriptor implements SurroundDescriptor {
  private static final Surrounder[] SURROUNDERS = {new PhpExpressionWithIfSurrounder()};

  @Override
  public PsiElement @NotNull [] getElementsToSurround(PsiFile file, int startOffset, int endOffset) {
    TextRange range = PhpStatementsSurroundDescriptor.narrowDown(file, startOffset, endOffset);
    // A null range means the selection held only whitespace, so there is nothing to look up.
    PhpExpression expression =
      range == null ? null : PsiTreeUtil.findElementOfClassAtRange(file, range.getStartOffset(), range.getEndOffset(), PhpExpression.class);
    // An empty array means this descriptor offers no surrounders for the selection.
    return expression == null ? PsiElement.EMPTY_ARRAY : new PsiElement[]{expression};
  }

  @Override
  public Surrounder @NotNull [] getSurrounders() {
    return SURROUNDERS;
  }

  @Override
  public boolean isExclusive() {
    return false;
  }
}
