// Stand-in for the platform's QuickFixWrapper: a problem's quick fix offered as an intention of the editor.
package com.intellij.codeInspection.ex;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

/**
 * Offers a problem's local fix as an editor intention; its names and write-action choice come from
 * the fix, and availability from the descriptor's element.
 */
public final class QuickFixWrapper implements IntentionAction {
  private final ProblemDescriptor myDescriptor;
  private final LocalQuickFix myFix;

  private QuickFixWrapper(ProblemDescriptor descriptor, LocalQuickFix fix) {
    myDescriptor = descriptor;
    myFix = fix;
  }

  public static IntentionAction wrap(ProblemDescriptor descriptor, LocalQuickFix fix) {
    return new QuickFixWrapper(descriptor, fix);
  }

  @Override
  public String getText() {
    return myFix.getName();
  }

  @Override
  public String getFamilyName() {
    return myFix.getFamilyName();
  }

  /** Available while the problem's element is still there. */
  @Override
  public boolean isAvailable(Project project, Editor editor, PsiFile file) {
    PsiElement element = myDescriptor.getPsiElement();
    return element != null && element.isValid();
  }

  @Override
  public void invoke(Project project, Editor editor, PsiFile file) {
    myFix.applyFix(project, myDescriptor);
  }

  @Override
  public boolean startInWriteAction() {
    return myFix.startInWriteAction();
  }
}
