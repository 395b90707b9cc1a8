package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * An echo statement, or the output of an "<?=" tag.
 */
public class PhpEchoStatementImpl extends StatementImpl implements PhpEchoStatement {
  public PhpEchoStatementImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PhpPsiElement @NotNull [] getArguments() {
    // Each direct PHP element child in order; "echo $a, $b;" gives $a and $b.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, PhpPsiElement.class).toArray(PhpPsiElement.EMPTY_ARRAY);
  }

  /** Whether the statement is the output of an "<?=" tag (it then has no echo keyword). */
  @Override
  public boolean isShorthand() {
    return getNode().findChildByType(PhpTokenTypes.kwECHO) == null;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpEchoStatement(this);
  }
}
