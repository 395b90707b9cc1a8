// Stand-in for the platform's LocalQuickFixAndIntentionActionOnPsiElement: a fix bound to its elements that is also
// offered as an intention in an editor.
package com.intellij.codeInspection;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public abstract class LocalQuickFixAndIntentionActionOnPsiElement extends LocalQuickFixOnPsiElement implements IntentionAction {
  protected LocalQuickFixAndIntentionActionOnPsiElement(PsiElement element) {
    super(element);
  }

  protected LocalQuickFixAndIntentionActionOnPsiElement(PsiElement startElement, PsiElement endElement) {
    super(startElement, endElement);
  }

  public abstract void invoke(Project project, PsiFile psiFile, Editor editor, PsiElement startElement, PsiElement endElement);

  @Override
  public final void invoke(Project project, PsiFile psiFile, PsiElement startElement, PsiElement endElement) {
    invoke(project, psiFile, null, startElement, endElement);
  }

  /** Whether the fix can be made, with the editor that shows the file when there is one. */
  public boolean isAvailable(Project project, PsiFile psiFile, Editor editor, PsiElement startElement, PsiElement endElement) {
    return isAvailable(project, psiFile, startElement, endElement);
  }

  @Override
  public boolean isAvailable(Project project, Editor editor, PsiFile file) {
    PsiElement start = getStartElement();
    PsiElement end = getEndElement();
    return start != null && end != null && isAvailable(project, start.getContainingFile(), editor, start, end);
  }

  @Override
  public void applyFix(Project project, ProblemDescriptor descriptor) {
    PsiElement start = getStartElement();
    PsiElement end = getEndElement();
    if (start == null || end == null) return;
    PsiFile file = start.getContainingFile();
    if (isAvailable(project, file, null, start, end)) invoke(project, file, null, start, end);
  }

  @Override
  public void invoke(Project project, Editor editor, PsiFile file) {
    PsiElement start = getStartElement();
    PsiElement end = getEndElement();
    if (start != null && end != null) invoke(project, file, editor, start, end);
  }
}
