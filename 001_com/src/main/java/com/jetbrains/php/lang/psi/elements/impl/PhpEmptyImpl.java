/*
 * Models PHP's empty(...) construct. Its parameters are its direct PhpExpression children, and its
 * type is always boolean, whatever it is given.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpEmptyImpl extends PhpLanguageConstructImpl implements PhpEmpty {
  public PhpEmptyImpl(final ASTNode node) {
    super(node);
  }

  protected void accept(final @NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpEmpty(this);
  }

  /**
   * Only children that are PhpExpression instances count, so punctuation and whitespace are
   * skipped.
   */
  @Override
  public PhpExpression @NotNull [] getVariables() {
    return findChildrenByClass(PhpExpression.class);
  }

  @Override
  public @NotNull PhpType getType() {
    return PhpType.BOOLEAN;
  }

  @Override
  public PsiElement @NotNull [] getParameters() {
    return getVariables();
  }
}
