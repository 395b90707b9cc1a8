/*
 * Handles Enter in PHP only when the caret sits exactly at the end of a closing PHP tag. The
 * default Enter then runs without indenting the new line, since the line is template text.
 */
package com.jetbrains.php.lang.editor.enterHandlers;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Enter right after a closing "?>" tag: the new line is template text (HTML), so it gets no PHP indent.
 */
public class PhpEndTagEnterHandler extends PhpEnterHandlerBase {
  @Override
  public boolean beforeEnter(@NotNull PsiFile file, @NotNull Editor editor, @NotNull DataContext dataContext, @NotNull Project project,
                             @NotNull Document document, int lineNumber, int caret, @NotNull PsiElement elementAt) {
    // Both checks are needed: the token must be the closing tag, and it must end at the caret. For
    // example, with "?>" spanning offsets 38 to 40, caret 40 passes but caret 39, inside the tag,
    // does not.
    return PhpPsiUtil.isOfType(elementAt, PHP_CLOSING_TAG) && elementAt.getTextRange().getEndOffset() == caret;
  }

  @Override
  public EnterHandlerDelegate.Result getNextAction() {
    // The default Enter then runs but leaves the new line's indent unadjusted.
    return EnterHandlerDelegate.Result.DefaultSkipIndent;
  }
}
