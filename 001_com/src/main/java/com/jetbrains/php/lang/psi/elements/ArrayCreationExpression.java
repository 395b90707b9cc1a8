package com.jetbrains.php.lang.psi.elements;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;

/**
 * PSI of PHP: ArrayCreationExpression.
 */
public interface ArrayCreationExpression extends PhpExpression {
  boolean isShortSyntax();

  Iterable<ArrayHashElement> getHashElements();

  ASTNode getNameNode();

  PsiElement[] getParameters();

  PsiElement getParameter(int i);
}
