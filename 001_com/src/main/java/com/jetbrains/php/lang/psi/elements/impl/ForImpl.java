/*
 * Splits the parentheses of a for loop into its three expression lists by counting semicolons
 * among its direct children. The body comes from the inherited after-parentheses lookup.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A for loop: the initial, conditional and repeated expression lists (split by ";" in the parentheses) and the body.
 */
public class ForImpl extends StatementImpl implements For {
  public ForImpl(ASTNode node) {
    super(node);
  }

  /** The PHP elements of the part (0, 1 or 2) of the parentheses. */
  private PhpPsiElement @NotNull [] getPart(int part) {
    List<PhpPsiElement> result = new ArrayList<>();
    int current = 0;
    // Walks every child, tokens included, because only the tokens show where each part ends.
    for (PsiElement e = getFirstChild(); e != null; e = e.getNextSibling()) {
      IElementType type = e.getNode() == null ? null : e.getNode().getElementType();
      // Each semicolon moves on to the next part. The first right parenthesis ends the scan, so
      // the body's elements are never taken.
      if (type == PhpTokenTypes.opSEMICOLON) current++;
      else if (type == PhpTokenTypes.chRPAREN) break;
      else if (current == part && e instanceof PhpPsiElement) result.add((PhpPsiElement)e);
    }
    // Example: in "for ($i = 0, $j = 1; $i < 3; $i++)", part 0 gives both assignments, part 1
    // gives "$i < 3" and part 2 gives "$i++". An empty part gives an empty array.
    return result.toArray(PhpPsiElement.EMPTY_ARRAY);
  }

  @Override
  public PhpPsiElement @NotNull [] getInitialExpressions() {
    return getPart(0);
  }

  @Override
  public PhpPsiElement @NotNull [] getConditionalExpressions() {
    return getPart(1);
  }

  @Override
  public PhpPsiElement @NotNull [] getRepeatedExpressions() {
    return getPart(2);
  }

  /** The body: the statement after the parentheses. */
  @Override
  public @Nullable Statement getStatement() {
    return getStatementAfterParentheses();
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpFor(this);
  }
}
