// Stand-in for the platform's PsiRecursiveElementVisitor: visits an element and then all its children.
package com.intellij.psi;

public abstract class PsiRecursiveElementVisitor extends PsiElementVisitor implements PsiRecursiveVisitor {
  @Override
  public void visitElement(PsiElement element) {
    element.acceptChildren(this);
  }

  @Override
  public void visitFile(PsiFile file) {
    visitElement(file);
  }
}
