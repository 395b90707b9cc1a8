/*
 * Reads the parts of a foreach header from the PHP children that come before the closing
 * parenthesis. The array comes first, then the key and then the value. A "=>" token decides
 * whether a key is present, and so where the value sits. The body comes from the inherited
 * after-parentheses lookup.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A foreach loop: the array, after "as" the key (before "=>") and the value, and the body.
 */
public class ForeachImpl extends StatementImpl implements ForeachStatement {
  public ForeachImpl(ASTNode node) {
    super(node);
  }

  /**
   * The PHP children up to the first right parenthesis, in order; for "foreach ($a as $k => $v)"
   * this gives [$a, $k, $v].
   */
  private @NotNull List<PhpPsiElement> getHeaderElements() {
    List<PhpPsiElement> result = new ArrayList<>();
    for (PsiElement e = getFirstChild(); e != null; e = e.getNextSibling()) {
      if (e.getNode() != null && e.getNode().getElementType() == PhpTokenTypes.chRPAREN) break;
      if (e instanceof PhpPsiElement) result.add((PhpPsiElement)e);
    }
    return result;
  }

  /**
   * Whether a "=>" token is a direct child, which marks a header that names a key.
   */
  private boolean hasKey() {
    for (PsiElement e = getFirstChild(); e != null; e = e.getNextSibling()) {
      if (e.getNode() != null && e.getNode().getElementType() == PhpTokenTypes.opHASH_ARRAY) return true;
    }
    return false;
  }

  @Override
  public @Nullable PhpPsiElement getArray() {
    List<PhpPsiElement> header = getHeaderElements();
    // The array is the first header element; null when the header has no PHP element.
    return header.isEmpty() ? null : header.get(0);
  }

  @Override
  public @Nullable Variable getKey() {
    List<PhpPsiElement> header = getHeaderElements();
    // The key is the second header element. It is returned only when "=>" is present and that
    // element is a plain variable.
    return hasKey() && header.size() > 1 && header.get(1) instanceof Variable ? (Variable)header.get(1) : null;
  }

  @Override
  public @Nullable Variable getValue() {
    List<PhpPsiElement> header = getHeaderElements();
    // Example: with a key, [$a, $k, $v] puts the value at index 2; without one, [$a, $v] puts it
    // at index 1.
    int index = hasKey() ? 2 : 1;
    return header.size() > index && header.get(index) instanceof Variable ? (Variable)header.get(index) : null;
  }

  /** What stands in the value's place: a variable, or a list() or [] destructuring. */
  public @Nullable PhpPsiElement getValueExpression() {
    List<PhpPsiElement> header = getHeaderElements();
    int index = hasKey() ? 2 : 1;
    // Unlike getValue, it keeps an element that is not a variable, such as a list() pattern,
    // instead of returning null.
    return header.size() > index ? header.get(index) : null;
  }

  /** The key and value variables, and those of a list() or [] destructuring in their place. */
  @Override
  public @NotNull List<Variable> getVariables() {
    List<Variable> result = new ArrayList<>();
    List<PhpPsiElement> header = getHeaderElements();
    // Starts at 1 to skip the array. A later element counts if it is itself a variable; otherwise
    // every variable nested anywhere inside it is collected.
    for (int i = 1; i < header.size(); i++) {
      PhpPsiElement e = header.get(i);
      if (e instanceof Variable) result.add((Variable)e);
      else result.addAll(PsiTreeUtil.findChildrenOfType(e, Variable.class));
    }
    return result;
  }

  @Override
  public @Nullable Statement getStatement() {
    return getStatementAfterParentheses();
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpForeach(this);
  }
}
