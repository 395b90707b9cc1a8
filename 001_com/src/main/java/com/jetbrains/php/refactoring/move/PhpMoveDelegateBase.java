/*
 * Base for PHP move delegates that handle only the PHP language. tryToMove wraps the element in a
 * one-item array and asks the subclass's canMove; a false result lets other delegates try.
 * Accepted elements go to doMove with no target and no callback, and subclasses supply the title.
 */
package com.jetbrains.php.refactoring.move;

import com.intellij.core.CoreBundle;
import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.move.MoveHandlerDelegate;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.jetbrains.php.lang.PhpLanguage;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpMoveDelegateBase extends MoveHandlerDelegate {
  @Override
  public boolean tryToMove(final PsiElement element, final Project project, DataContext dataContext, @Nullable PsiReference reference, Editor editor) {
    final PsiFile psiFile = element.getContainingFile();
    final PsiElement[] elements = { element };
    if (canMove(elements, null, reference)) {
      // A read-only file still returns true, so the element is claimed and no other delegate moves
      // it; only the hint is shown.
      if (!psiFile.isWritable()) {
        String message = RefactoringBundle.getCannotRefactorMessage(CoreBundle.message("editing.read.only.file.hint"));
        CommonRefactoringUtil.showErrorHint(project, editor, message, getRefactoringName(), null);
        return true;
      }
      doMove(project, elements, null, null);
      return true;
    }
    return false;
  }

  @Override
  public boolean supportsLanguage(final @NotNull Language language) {
    return language == PhpLanguage.INSTANCE;
  }

  public abstract @NlsContexts.DialogTitle @Nls String getRefactoringName();
}
