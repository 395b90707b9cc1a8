/*
 * Handles the move of standalone PHP functions into a class. canMove accepts only plain functions,
 * never methods or closures, and isValidTarget accepts only named classes. doMove checks
 * writability, asks the user for a target class in PhpMoveFunctionToClassDialog and runs
 * PhpMoveFunctionProcessor. It reports started, finished or cancelled events to the usage
 * statistics under MOVE_FUNCTION_ID.
 */
package com.jetbrains.php.refactoring.move.function;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.move.PhpMoveDelegateBase;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMoveFunctionDelegate extends PhpMoveDelegateBase {
  /**
   * Identifier passed with every statistics event this delegate reports.
   */
  public static final String MOVE_FUNCTION_ID = "move.function";

  @Override
  public boolean canMove(PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable PsiReference reference) {
    for (PsiElement element : elements) {
      if (!canMoveElement(element)) return false;
    }
    // Without a target, the elements alone decide; with one, the base class also has to accept it.
    return targetContainer == null || super.canMove(elements, targetContainer, reference);
  }

  @Override
  public String getRefactoringName() {
    return getRefactoringNameText();
  }

  @Override
  public boolean isValidTarget(@Nullable PsiElement targetElement, PsiElement[] sources) {
    // Anonymous classes are refused as targets.
    return targetElement instanceof PhpClass && !((PhpClass)targetElement).isAnonymous();
  }

  @Override
  public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
    // Only the first element's read-only status is checked before going on.
    if (elements.length == 0 || !CommonRefactoringUtil.checkReadOnlyStatus(project, elements[0])) return;
    Collection<Function> functions = ContainerUtil.filterIsInstance(elements, Function.class);
    // A selection containing anything other than functions is left untouched rather than partly
    // moved.
    if (functions.isEmpty() || functions.size() != elements.length) return;
    // Logged only after validation, so the early returns above report no event at all.
    PhpMoveRefactoringUsageCollector.triggerMoveRefactoringStarted(project, MOVE_FUNCTION_ID);
    PhpMoveFunctionToClassDialog dialog = new PhpMoveFunctionToClassDialog(functions);
    if (dialog.showAndGet()) {

      final @Nullable PhpClass targetClass = dialog.getTargetClass();
      // A confirmed dialog without a chosen class returns without reporting either finished or
      // cancelled.
      if (targetClass == null) return;
      new PhpMoveFunctionProcessor(functions, targetClass).run();
      PhpMoveRefactoringUsageCollector.triggerMoveRefactoringFinished(project, MOVE_FUNCTION_ID);
    } else {
      PhpMoveRefactoringUsageCollector.triggerMoveRefactoringCancelled(project, MOVE_FUNCTION_ID);
    }
  }

  private static boolean canMoveElement(@Nullable PsiElement element) {
    // Only free functions qualify: methods and closures are rejected even though they pass the
    // Function check.
    return element instanceof Function && !(element instanceof Method) && !((Function)element).isClosure();
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Title)
  @Nullable
  public String getActionName(PsiElement @NotNull [] elements) {
    // The same title is returned whatever elements are passed.
    return PhpBundle.message("refactoring.move.function.action.name");
  }

  @Nls
  public static String getRefactoringNameText() {
    return PhpBundle.message("refactoring.move.function.title");
  }
}
