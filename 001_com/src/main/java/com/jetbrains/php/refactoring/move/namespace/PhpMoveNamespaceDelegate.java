/*
 * Handles the move refactoring for a single PHP namespace. canMove accepts only one PhpNamespace
 * element and, when a target container is given, also requires the base class check to pass.
 * doMove repeats the element check, records a start event and shows PhpMoveNamespaceDialog. If the
 * dialog is closed without confirming, it records a cancel event; otherwise it runs the dialog's
 * processor with the dialog's preview setting.
 */
package com.jetbrains.php.refactoring.move.namespace;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.move.MoveCallback;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.refactoring.move.PhpMoveDelegateBase;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpMoveNamespaceDialog
 */
public final class PhpMoveNamespaceDelegate extends PhpMoveDelegateBase {
  /**
   * Identifier passed to the usage collector for this refactoring's start and cancel events.
   */
  public static final String MOVE_NAMESPACE_ID = "move.namespace";

  @Override
  public boolean canMove(PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable PsiReference reference) {
    if (elements.length != 1 || !(elements[0] instanceof PhpNamespace)) {
      return false;
    }
    // A null target is accepted outright; doMove never reads targetContainer.
    return targetContainer == null || super.canMove(elements, targetContainer, reference);
  }

  @Override
  public String getRefactoringName() {
    return getRefactoringNameText();
  }

  @Override
  public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
    if (elements.length != 1 || !(elements[0] instanceof PhpNamespace)) {
      return;
    }

    PhpMoveRefactoringUsageCollector.triggerMoveRefactoringStarted(project, MOVE_NAMESPACE_ID);

    PhpMoveNamespaceDialog dialog = new PhpMoveNamespaceDialog(project, (PhpNamespace)elements[0], false);
    if (!dialog.showAndGet()) {
      PhpMoveRefactoringUsageCollector.triggerMoveRefactoringCancelled(project, MOVE_NAMESPACE_ID);
      return;
    }

    // A null processor ends the move without running anything and without a further event.
    BaseRefactoringProcessor processor = dialog.createMoveProcessor();
    if (processor != null) {
      boolean previewUsages = dialog.isPreviewUsages();
      processor.setPreviewUsages(previewUsages);
      processor.run();
    }
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Title) @Nullable String getActionName(PsiElement @NotNull [] elements) {
    return PhpBundle.message("refactoring.move.namespace.action.name");
  }

  @Nls
  static String getRefactoringNameText() {
    return PhpBundle.message("refactoring.move.namespace.name");
  }
}
