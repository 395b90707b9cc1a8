// Stand-in for the platform's LocalQuickFixOnPsiElement: a quick fix bound to the elements it was made for.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

public abstract class LocalQuickFixOnPsiElement implements LocalQuickFix {
  protected final SmartPsiElementPointer<PsiElement> myStartElement;
  protected final SmartPsiElementPointer<PsiElement> myEndElement;

  protected LocalQuickFixOnPsiElement(PsiElement element) {
    this(element, element);
  }

  public LocalQuickFixOnPsiElement(PsiElement startElement, PsiElement endElement) {
    myStartElement = SmartPointerManager.createPointer(startElement);
    myEndElement = SmartPointerManager.createPointer(endElement);
  }

  public abstract String getText();

  public abstract void invoke(Project project, PsiFile psiFile, PsiElement startElement, PsiElement endElement);

  public boolean isAvailable(Project project, PsiFile psiFile, PsiElement startElement, PsiElement endElement) {
    return true;
  }

  @Override
  public String getName() {
    return getText();
  }

  public PsiElement getStartElement() {
    return myStartElement.getElement();
  }

  public PsiElement getEndElement() {
    return myEndElement.getElement();
  }

  protected boolean isAvailable() {
    PsiElement start = getStartElement();
    PsiElement end = getEndElement();
    return start != null && end != null && isAvailable(start.getProject(), start.getContainingFile(), start, end);
  }

  @Override
  public void applyFix(Project project, ProblemDescriptor descriptor) {
    PsiElement start = getStartElement();
    PsiElement end = getEndElement();
    if (start == null || end == null) return;
    PsiFile file = start.getContainingFile();
    if (isAvailable(project, file, start, end)) invoke(project, file, start, end);
  }
}
