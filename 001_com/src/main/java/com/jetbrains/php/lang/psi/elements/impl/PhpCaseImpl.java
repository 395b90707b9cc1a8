/*
 * Reads a switch case. Its value is the first PHP child, unless the node is a default or that
 * child is already a statement. Its body is the first GroupStatement child.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A case (or default) of a switch: its value and its statements.
 */
public class PhpCaseImpl extends StatementImpl implements PhpCase {
  public PhpCaseImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable PhpPsiElement getCondition() {
    // A default case has no value, even when a PHP child comes first.
    if (getNode().getElementType() == PhpElementTypes.CASE_DEFAULT) return null;
    PhpPsiElement first = getFirstPsiChild();
    // A case with no value starts with its statements, so a statement in first place means there
    // is no value.
    return first instanceof Statement ? null : first;
  }

  /** The statements of the case when they stand in a group. */
  @Override
  public @Nullable GroupStatement getStatement() {
    // Null when the statements do not stand in a GroupStatement child.
    return PsiTreeUtil.getChildOfType(this, GroupStatement.class);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpCase(this);
  }
}
