/*
 * Stateless quick fix, shared through one instance, that moves a class out of its file with the
 * move-class refactoring. applyFix picks the classes in the containing file whose name identifier
 * is the problem element and hands them to the move delegate. The preview does not run the move;
 * it only shows a message naming the refactoring's dialog.
 */
package com.jetbrains.php.lang.inspections.psr0;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.move.clazz.PhpMoveClassDelegate;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

final class MoveClassToSeparateFileFix implements LocalQuickFix {
  /**
   * The private constructor makes this the only instance, which is possible because the fix keeps
   * no fields.
   */
  public static final MoveClassToSeparateFileFix INSTANCE = new MoveClassToSeparateFileFix();

  private MoveClassToSeparateFileFix() {
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("move.class.to.separate.file.text.family");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    // The problem element is expected to be a class name identifier in a PhpFile. Otherwise the
    // cast fails or no class matches. The two trailing nulls are passed to doMove as they are.
    new PhpMoveClassDelegate()
      .doMove(project,
              PhpPsiUtil.findClasses((PhpFile)element.getContainingFile(), phpClass -> Objects.equals(phpClass.getNameIdentifier(), element))
                .toArray(new PhpClass[1]),
              null,
              null);
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    // Returns HTML text instead of a diff, because the fix opens the refactoring's dialog rather
    // than editing the file directly.
    return new IntentionPreviewInfo.Html(PhpBundle.message("shows.0.dialog", PhpMoveClassDelegate.getRefactoringNameText()));
  }

  @Override
  public boolean startInWriteAction() {
    // Kept outside a write action because the move runs through the refactoring delegate.
    return false;
  }
}
