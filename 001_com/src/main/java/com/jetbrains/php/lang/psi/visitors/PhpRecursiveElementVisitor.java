package com.jetbrains.php.lang.psi.visitors;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveVisitor;

/**
 * A PHP visitor that walks the whole subtree: each element is visited, then its children.
 */
public class PhpRecursiveElementVisitor extends PhpElementVisitor implements PsiRecursiveVisitor {
  @Override
  public void visitElement(PsiElement element) {
    // An override that does not call on to visitElement stops the walk below its element.
    element.acceptChildren(this);
  }
}
