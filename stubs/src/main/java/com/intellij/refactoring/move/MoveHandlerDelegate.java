// Stand-in for the platform's MoveHandlerDelegate: a language's handler of the Move refactoring, asked in turn whether
// it takes the elements (canMove, or tryToMove for the element under the caret) and then to move them (doMove).
package com.intellij.refactoring.move;

import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

public abstract class MoveHandlerDelegate {
  public static final ExtensionPointName<MoveHandlerDelegate> EP_NAME = ExtensionPointName.create("com.intellij.refactoring.moveHandler");

  /** Whether the elements can be moved into the target (none chosen yet: null); by default, when the target is valid. */
  public boolean canMove(PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable PsiReference reference) {
    return isValidTarget(targetContainer, elements);
  }

  public boolean isValidTarget(@Nullable PsiElement targetElement, PsiElement[] sources) {
    return false;
  }

  /** Moves the elements (asking the user where, when no target is given); the callback is told when done. */
  public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
  }

  public PsiElement adjustTargetForMove(DataContext dataContext, PsiElement targetContainer) {
    return targetContainer;
  }

  public PsiElement @Nullable [] adjustForMove(Project project, PsiElement[] sourceElements, PsiElement targetElement) {
    return sourceElements;
  }

  /** Takes the element at the caret (true) and moves it, or leaves it to the other handlers (false). */
  public boolean tryToMove(PsiElement element, Project project, DataContext dataContext, @Nullable PsiReference reference, Editor editor) {
    return false;
  }

  public void collectFilesOrDirsFromContext(DataContext dataContext, Set<PsiElement> filesOrDirs) {
  }

  public boolean isMoveRedundant(PsiElement source, PsiElement target) {
    return false;
  }

  /** The move action's name for the elements; null: the general one. */
  public @Nullable String getActionName(PsiElement @NotNull [] elements) {
    return null;
  }

  public boolean supportsLanguage(@NotNull Language language) {
    return true;
  }
}
