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
 * Enter right after the opening "/*" of a block comment that is not closed: the comment is closed on the line after
 * the new one, and the usual Enter goes on.
 */
public class PhpCommentEnterHandler extends PhpEnterHandlerBase {
  @Override
  public boolean beforeEnter(@NotNull PsiFile file, @NotNull Editor editor, @NotNull DataContext dataContext, @NotNull Project project,
                             @NotNull Document document, int lineNumber, int caret, @NotNull PsiElement elementAt) {
    // Only a C-style block comment; the leaf before the caret must be that comment.
    if (!PhpPsiUtil.isOfType(elementAt, C_STYLE_COMMENT)) return false;
    String text = elementAt.getText();
    int start = elementAt.getTextRange().getStartOffset();
    if (caret != start + 2 || !text.startsWith("/*") || text.length() > 2 && text.endsWith("*/")) return false;
    // Closes the comment on a line below; the default Enter then opens the line between.
    document.insertString(caret, "\n*/");
    return true;
  }

  @Override
  public EnterHandlerDelegate.Result getNextAction() {
    // Forced indent lays out the new line inside the comment.
    return EnterHandlerDelegate.Result.DefaultForceIndent;
  }
}
