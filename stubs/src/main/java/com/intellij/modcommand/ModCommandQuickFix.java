// Stand-in for the platform's ModCommandQuickFix: a quick fix that computes a ModCommand and then carries it out.
package com.intellij.modcommand;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;

public abstract class ModCommandQuickFix implements LocalQuickFix {
  public abstract ModCommand perform(Project project, ProblemDescriptor descriptor);

  @Override
  public final void applyFix(Project project, ProblemDescriptor descriptor) {
    perform(project, descriptor).execute(project, null);
  }

  @Override
  public final boolean startInWriteAction() {
    return false;
  }
}
