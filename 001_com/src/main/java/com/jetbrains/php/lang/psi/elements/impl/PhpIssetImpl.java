/*
 * Represents PHP isset(...): its expression children serve both as the checked variables and as
 * the construct's parameters, and its type is always boolean.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpIssetImpl extends PhpLanguageConstructImpl implements PhpIsset {
  public PhpIssetImpl(ASTNode node) {
    super(node);
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpIsset(this);
  }

  public PhpExpression @NotNull [] getVariables() {
    // Returns the child expressions in source order, so isset($a, $b['k']) yields two. The array
    // is empty when there are none.
    return findChildrenByClass(PhpExpression.class);
  }

  public @NotNull PhpType getType() {
    return PhpType.BOOLEAN;
  }

  @Override
  public PsiElement @NotNull [] getParameters() {
    // Parameters are the same array as getVariables.
    return getVariables();
  }
}
