/*
 * Decides whether typing should open the completion popup on its own in PHP files. `NO` forces the
 * popup, `YES` suppresses it, and `UNSURE` leaves the choice to other contributors. The rules are
 * checked in order and the first match wins. Each ancestor search stops at an enclosing
 * `GroupStatement`.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionConfidence;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThreeState;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;

public final class PhpCompletionConfidence extends CompletionConfidence {
  @Override
  public @NotNull ThreeState shouldSkipAutopopup(@NotNull final PsiElement contextElement, @NotNull final PsiFile psiFile, final int offset) {
    // Files in other languages get no opinion here.
    if (contextElement.getContainingFile().getLanguage() != PhpLanguage.INSTANCE) {
      return ThreeState.UNSURE;
    }

    // Checked before the comment rule, so an element inside a doc tag gets `NO` even when a
    // comment also encloses it.
    if (PhpPsiUtil.getParentByCondition(contextElement, false, PhpDocTag.INSTANCEOF, GroupStatement.INSTANCEOF) != null) {
      return ThreeState.NO;
    }
    if (PhpPsiUtil.getParentByCondition(
      contextElement, false, PhpPsiUtil.PSI_COMMENT_INSTANCEOF, GroupStatement.INSTANCEOF
    ) != null) {
      return ThreeState.YES;
    }
    // Inside string literals the popup is forced.
    if (PhpPsiUtil.getParentByCondition(contextElement, false, StringLiteralExpression.INSTANCEOF, GroupStatement.INSTANCEOF) != null) {
      return ThreeState.NO;
    }

    //Don't auto-trigger after a string concatenation operator
    if (PhpPsiUtil.isOfType(contextElement, PhpTokenTypes.opCONCAT)) {
      return ThreeState.YES;
    }

    //Don't auto-trigger after a dot in real
    if (PhpPsiUtil.isOfType(contextElement, PhpTokenTypes.FLOAT_LITERAL)) {
      return ThreeState.YES;
    }

    return ThreeState.UNSURE;
  }
}
