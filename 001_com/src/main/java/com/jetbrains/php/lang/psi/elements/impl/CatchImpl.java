/*
 * Finds each part of a catch clause by the type of its direct children, not by position. Every
 * class reference is an exception type; the first Variable child is the caught variable, and the
 * first GroupStatement child is the block.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A catch clause: the exception classes, the variable and the block.
 */
public class CatchImpl extends StatementImpl implements Catch {
  public CatchImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull List<ClassReference> getExceptionTypes() {
    // One entry per direct ClassReference child, in source order; an empty list when there is
    // none.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, ClassReference.class);
  }

  @Override
  public @Nullable Variable getException() {
    return PsiTreeUtil.getChildOfType(this, Variable.class);
  }

  @Override
  public @Nullable GroupStatement getStatement() {
    return PsiTreeUtil.getChildOfType(this, GroupStatement.class);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpCatch(this);
  }
}
