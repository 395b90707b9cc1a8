/*
 * Sends the generic move action to PhpMoveInstanceMethodHandler when exactly one non-static PHP
 * method is selected, and accepts only non-anonymous classes as targets.
 */
package com.jetbrains.php.refactoring.move.member.instance;

import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.move.MoveHandlerDelegate;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMoveInstanceMethodHandlerDelegate extends MoveHandlerDelegate {
  @Override
  public boolean canMove(PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable PsiReference reference) {
    // A selection of several elements is never handled here.
    if (elements.length != 1) return false;

    PsiElement element = elements[0];
    return isSuitableMethod(element);
  }

  private static boolean isSuitableMethod(PsiElement method) {
    // Static methods are rejected here; PhpMoveMemberDelegate accepts them instead.
    return method instanceof Method && !((Method)method).isStatic();
  }

  @Override
  public boolean isValidTarget(PsiElement targetElement, PsiElement[] sources) {
    // Anonymous classes cannot be a target.
    return targetElement instanceof PhpClass && !((PhpClass)targetElement).isAnonymous();
  }

  @Override
  public boolean tryToMove(PsiElement element, Project project, DataContext dataContext, PsiReference reference, Editor editor) {
    if (isSuitableMethod(element)) {
      // A fresh handler is created for each call; it keeps no fields.
      new PhpMoveInstanceMethodHandler().invoke(project, new PsiElement[]{element}, dataContext);
      return true;
    }
    return false;
  }

  @Nls(capitalization = Nls.Capitalization.Title)
  @Nullable
  public String getActionName(PsiElement @NotNull [] elements) {
    return PhpBundle.message("refactoring.move.instance.method.action.name");
  }

  @Override
  public boolean supportsLanguage(@NotNull final Language language) {
    // Only PHP is handled.
    return language == PhpLanguage.INSTANCE;
  }
}
