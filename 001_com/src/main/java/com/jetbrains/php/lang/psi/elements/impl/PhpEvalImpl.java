/*
 * PSI node for a PHP eval construct. Its parameters are its expression children, and visitors
 * reach it through visitPhpEval.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpEval;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * "eval($code)".
 */
public class PhpEvalImpl extends PhpLanguageConstructImpl implements PhpEval {
  public PhpEvalImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PsiElement @NotNull [] getParameters() {
    // Collects each direct child that is a PhpExpression, in tree order, so an eval with no parsed
    // argument gives an empty array.
    return findChildrenByClass(PhpExpression.class);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpEval(this);
  }
}
