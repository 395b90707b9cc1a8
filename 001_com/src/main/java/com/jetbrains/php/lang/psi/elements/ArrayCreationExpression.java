/*
 * Declares the PSI view of a PHP array literal: its syntax form, its key-value entries, its name
 * node and its elements read as positional parameters.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;

/**
 * PSI of PHP: ArrayCreationExpression.
 */
public interface ArrayCreationExpression extends PhpExpression {
  /**
   * True for any element that implements this interface, and false for null.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof ArrayCreationExpression;

  boolean isShortSyntax();

  Iterable<ArrayHashElement> getHashElements();

  ASTNode getNameNode();

  PsiElement[] getParameters();

  PsiElement getParameter(int i);
}
