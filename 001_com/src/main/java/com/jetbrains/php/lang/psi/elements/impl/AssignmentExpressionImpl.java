/*
 * PSI node for an assignment: the target is the first PSI child, and the assigned value is the
 * next PSI sibling after it that is a `PhpExpression`.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssignmentExpressionImpl extends PhpExpressionImpl implements AssignmentExpression {
  public AssignmentExpressionImpl(final ASTNode astNode) {
    super(astNode);
  }

  @Nullable
  @Override
  public PhpPsiElement getVariable() {
    return getFirstPsiChild();
  }

  @Nullable
  @Override
  public PhpPsiElement getValue() {
    PhpPsiElement child = this.getFirstPsiChild();
    // The loop steps to the next sibling before testing, so the target itself is never returned.
    // Non-expression siblings are skipped, and null means no expression follows.
    while(child != null) {
      child = child.getNextPsiSibling();
      if(child instanceof PhpExpression) {
        return child;
      }
    }
    return null;
  }

  @Override
  protected void accept(@NotNull final PhpElementVisitor visitor) {
    visitor.visitPhpAssignmentExpression(this);
  }
}
