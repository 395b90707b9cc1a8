package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A PHP statement: an expression statement or the base of the other statements.
 */
public class StatementImpl extends PhpASTElementImpl implements Statement {
  public StatementImpl(ASTNode node) {
    super(node);
  }

  /** The body of a loop: the first statement after the closing parenthesis of its header. */
  protected @Nullable Statement getStatementAfterParentheses() {
    boolean afterParentheses = false;
    for (PsiElement e = getFirstChild(); e != null; e = e.getNextSibling()) {
      // Everything up to the first ")" is the header, so a statement inside the header is never
      // taken as the body.
      if (e.getNode() != null && e.getNode().getElementType() == PhpTokenTypes.chRPAREN) afterParentheses = true;
      else if (afterParentheses && e instanceof Statement) return (Statement)e;
    }
    // Null when there is no ")" or no statement follows it.
    return null;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpStatement(this);
  }
}
