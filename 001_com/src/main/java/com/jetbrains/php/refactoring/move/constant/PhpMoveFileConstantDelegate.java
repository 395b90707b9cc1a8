/*
 * Handles moving top-level PHP constants into a class. A selection qualifies only when every
 * element is a Constant. Each constant's value must also pass a check before any dialog opens, and
 * a failing value shows an error hint instead. The dialog picks the target class, and a processor
 * then does the move. Usage statistics are logged when the move starts, finishes or is cancelled.
 */
package com.jetbrains.php.refactoring.move.constant;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.move.PhpMoveDelegateBase;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMoveFileConstantDelegate extends PhpMoveDelegateBase {
  public static final String MOVE_FILE_CONSTANT_ID = "move.file.constant";

  @Override
  public boolean canMove(final PsiElement[] elements, final @Nullable PsiElement targetContainer, final @Nullable PsiReference _reference) {
    for (PsiElement element : elements) {
      if (!(element instanceof Constant)) return false;
    }
    return targetContainer == null || super.canMove(elements, targetContainer, _reference);
  }

  @Override
  public String getRefactoringName() {
    return getRefactoringNameText();
  }

  @Override
  public void doMove(final Project project, final PsiElement[] elements, @Nullable PsiElement targetContainer, final @Nullable MoveCallback callback) {
    // Only the first element is checked for read-only status before any other validation runs.
    if (elements.length == 0 || !CommonRefactoringUtil.checkReadOnlyStatus(project, elements[0])) {
      return;
    }

    final Collection<Constant> constants = ContainerUtil.filterIsInstance(elements, Constant.class);
    // If some elements are not constants, the filtered count differs from the array length and the
    // move stops.
    if (constants.isEmpty() || constants.size() != elements.length) {
      return;
    }
    // Checking stops at the first constant whose value is not allowed. The hint is shown with no
    // editor, since this path has none.
    for (Constant constant : constants) {
      if (!checkHasAllowedConstantValue(project, constant, null)) {
        return;
      }
    }
    // The start event is logged before the dialog opens. If the dialog is accepted but returns no
    // target class, neither a finished nor a cancelled event follows.
    PhpMoveRefactoringUsageCollector.triggerMoveRefactoringStarted(project, MOVE_FILE_CONSTANT_ID);
    PhpMoveFileConstantDialog dialog = new PhpMoveFileConstantDialog(constants);
    if (dialog.showAndGet()) {
      PhpClass targetClass = dialog.getTargetClass();
      if (targetClass != null) {
        new PhpMoveFileConstantProcessor(constants, targetClass).run();
        PhpMoveRefactoringUsageCollector.triggerMoveRefactoringFinished(project, MOVE_FILE_CONSTANT_ID);
      }
    }
    else {
      PhpMoveRefactoringUsageCollector.triggerMoveRefactoringCancelled(project, MOVE_FILE_CONSTANT_ID);
    }
  }

  @Override
  public boolean tryToMove(final PsiElement element, final Project project, final DataContext dataContext, final @Nullable PsiReference reference,
                           final Editor editor) {
    // A disallowed value shows the error hint and returns true, so the base class is never asked
    // to move this element. Any other element goes to the base class.
    if (element instanceof Constant && !checkHasAllowedConstantValue(project, (Constant)element, editor)) {
      return true;
    }
    return super.tryToMove(element, project, dataContext, reference, editor);
  }

  /**
   * A constant with no value passes. A NewExpression value is rejected even when the general
   * constant-value validation would accept it.
   */
  public static boolean checkHasAllowedConstantValue(final @NotNull Project project, final @NotNull Constant constant, final @Nullable Editor editor) {
    final PsiElement value = constant.getValue();
    if (value != null && (!PhpCodeValidationUtil.isAllowedAsConstantValue(value) || value instanceof NewExpression)) {
      CommonRefactoringUtil.showErrorHint(project, editor, getNotAllowedConstantValueMessage(), getRefactoringNameText(), null);
      return false;
    }
    return true;
  }

  private static @Nls String getNotAllowedConstantValueMessage() {
    return PhpBundle.message("annotation.expression.is.not.allowed.as.class.constant.value");
  }

  /**
   * The title does not depend on the elements passed in.
   */
  public @Nls(capitalization = Nls.Capitalization.Title) @Nullable String getActionName(PsiElement @NotNull [] elements) {
    return PhpBundle.message("refactoring.move.constant.action.name");
  }

  public static @Nls String getRefactoringNameText() {
    return PhpBundle.message("refactoring.move.constant.title");
  }
}
