/*
 * PSI node for a static variables statement. Its declarations are its AssignmentExpression
 * children, listed in source order, and visitors reach it through visitPhpStaticStatement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * A static variables statement.
 */
public class PhpStaticStatementImpl extends StatementImpl implements PhpStaticStatement {
  public PhpStaticStatementImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull List<AssignmentExpression> getDeclarations() {
    // Only direct children of this type are collected, so a declaration parsed as any other
    // element type is left out of the list.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, AssignmentExpression.class);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpStaticStatement(this);
  }
}
