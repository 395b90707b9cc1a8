// Stand-in for the platform's PsiUpdateModCommandQuickFix: a quick fix that changes the PSI around the problem's element.
package com.intellij.modcommand;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public abstract class PsiUpdateModCommandQuickFix extends ModCommandQuickFix {
  protected abstract void applyFix(Project project, PsiElement element, ModPsiUpdater updater);

  @Override
  public final ModCommand perform(Project project, ProblemDescriptor descriptor) {
    return ModCommand.psiUpdate(descriptor.getStartElement(), (element, updater) -> applyFix(project, element, updater));
  }
}
