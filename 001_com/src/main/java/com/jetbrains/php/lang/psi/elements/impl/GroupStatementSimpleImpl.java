/*
 * A group of statements read straight from its children: each direct Statement child, in order,
 * belongs to the group, and the visitor sees it as a group statement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * Statements in a group without braces (a file, a namespace with ";", the alternative syntax of a block).
 */
public class GroupStatementSimpleImpl extends StatementImpl implements GroupStatement {
  public GroupStatementSimpleImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PsiElement @NotNull [] getStatements() {
    // Nested statements are not flattened; a statement inside a block counts only through that
    // block.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, Statement.class).toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpGroupStatement(this);
  }
}
