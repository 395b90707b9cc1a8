// Stand-in for the platform's IntentionAndQuickFixAction: a change offered both as a quick fix and as an intention.
package com.intellij.codeInspection;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public abstract class IntentionAndQuickFixAction implements LocalQuickFix, IntentionAction {
  @Override
  public abstract String getName();

  @Override
  public abstract String getFamilyName();

  public abstract void applyFix(Project project, PsiFile psiFile, Editor editor);

  @Override
  public String getText() {
    return getName();
  }

  @Override
  public final void applyFix(Project project, ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    applyFix(project, element == null ? null : element.getContainingFile(), null);
  }

  @Override
  public boolean isAvailable(Project project, Editor editor, PsiFile file) {
    return true;
  }

  @Override
  public final void invoke(Project project, Editor editor, PsiFile file) {
    applyFix(project, file, editor);
  }
}
