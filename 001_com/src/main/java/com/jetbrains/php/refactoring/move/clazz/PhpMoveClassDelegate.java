/*
 * Decides whether a selection can be moved as a single PHP class and, when it can, opens the
 * class-move dialog that does the rest of the work. `canMove` and `doMove` both accept only a
 * one-element selection holding a `PhpClass`. `tryToMove` stops anonymous classes with an error
 * hint before the base delegate is asked. `doMove` records a start event under `MOVE_CLASS_ID`,
 * the same id the dialog uses when it records a cancellation.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.move.PhpMoveDelegateBase;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMoveClassDelegate extends PhpMoveDelegateBase {
  public static final String MOVE_CLASS_ID = "move.class";

  @Override
  public boolean canMove(final PsiElement[] elements, @Nullable final PsiElement targetContainer, @Nullable PsiReference reference) {
    if (elements.length == 1 && elements[0] instanceof PhpClass) {
      // A null target container accepts the class at once; with a target given, the base delegate
      // decides whether that target is acceptable.
      return targetContainer == null || super.canMove(elements, targetContainer, reference);
    }
    return false;
  }

  @Override
  public String getRefactoringName() {
    return getRefactoringNameText();
  }

  @Override
  public boolean tryToMove(PsiElement element, Project project, DataContext dataContext, @Nullable PsiReference reference, Editor editor) {
    if (element instanceof PhpClass && ((PhpClass)element).isAnonymous()) {
      CommonRefactoringUtil.showErrorHint(project, editor,
                                          PhpBundle.message("refactoring.move.class.cannot.move.anonymous.class"),
                                          getRefactoringNameText(), null);
      // Returning true reports the request as handled, so the base move logic is not reached and
      // the hint is the only outcome.
      return true;
    }

    return super.tryToMove(element, project, dataContext, reference, editor);
  }

  @Override
  public void doMove(final Project project, final PsiElement[] elements, @Nullable final PsiElement targetContainer, @Nullable final MoveCallback callback)
  {
    // Any other selection is ignored here without a message or a statistics event.
    if (elements.length == 1 && elements[0] instanceof PhpClass) {
      PhpMoveRefactoringUsageCollector.triggerMoveRefactoringStarted(project, MOVE_CLASS_ID);

      // The dialog builds the settings and runs the processor itself, so nothing is done after it
      // is shown.
      PhpMoveClassDialog dialog = new PhpMoveClassDialog(project, (PhpClass)elements[0], false);
      dialog.show();
    }
  }

  @Nls(capitalization = Nls.Capitalization.Title)
  @Nullable
  public String getActionName(PsiElement @NotNull [] elements) {
    return PhpBundle.message("refactoring.move.class.action.name");
  }

  @NlsContexts.DialogTitle
  public static String getRefactoringNameText() {
    return PhpBundle.message("refactoring.move.class.name");
  }
}
