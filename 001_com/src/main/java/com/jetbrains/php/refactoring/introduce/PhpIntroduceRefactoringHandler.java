package com.jetbrains.php.refactoring.introduce;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;

import org.jetbrains.annotations.Nls;

/** The introduce refactoring a presenter works for. */
public interface PhpIntroduceRefactoringHandler<S extends PhpIntroduceBaseSettings> {
  /**
   * Shown to the user, hence marked as localized text.
   */
  @Nls
  String getRefactoringName();

  /**
   * Shows the conflicts and returns the user's answer: the dialog exit code (OK goes on, cancel does not) or 4 when
   * the user chose to look at the conflicts.
   */
  int reportConflicts(MultiMap<PsiElement, String> conflicts, Project project);
}
