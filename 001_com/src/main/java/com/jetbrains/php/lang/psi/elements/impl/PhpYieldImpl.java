/*
 * PSI element for a PHP yield that dispatches to the visitor and takes its type from PhpTypeInfo.
 * Two static helpers read parts by position: the yielded value from the child list, and a `from`
 * marker from the siblings after the first child.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpYieldImpl extends StatementWithArgumentImpl implements PhpYield {
  public PhpYieldImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpYield(this);
  }

  @NotNull
  @Override
  public PhpType getType() {
    return PhpTypeInfo.getType(this);
  }

  @Nullable
  public static PsiElement getValue(@NotNull PhpYield yield) {
    PsiElement[] children = yield.getChildren();
    // The value is taken by position as the second element of getChildren, and fewer than two
    // children give null.
    return children.length >= 2 ? children[1] : null;
  }

  @Nullable
  public static LeafPsiElement getFrom(@NotNull PhpYield element) {
    // Only the element right after this sibling is checked, with no whitespace skipped. `from` is
    // an identifier token rather than a keyword, so it is matched by text ignoring case, and
    // `FROM` also matches.
    PsiElement keyWord = element.getFirstChild().getNextSibling();
    if (keyWord != null) {
      PsiElement from = keyWord.getNextSibling();
      if (from instanceof LeafPsiElement && PhpPsiUtil.isOfType(from, PhpTokenTypes.IDENTIFIER) && "from".equalsIgnoreCase(from.getText())) {
        return (LeafPsiElement)from;
      }
    }

    return null;
  }
}
