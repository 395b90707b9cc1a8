/*
 * PSI node for one array entry: the key and value are found as ARRAY_KEY and ARRAY_VALUE wrapper
 * children and unwrapped to the expression inside.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArrayHashElementImpl extends PhpExpressionImpl implements ArrayHashElement {

  public ArrayHashElementImpl(final ASTNode astNode) {
    super(astNode);
  }

  @Override
  protected void accept(@NotNull final PhpElementVisitor visitor) {
    visitor.visitPhpArrayHashElement(this);
  }

  @Nullable
  @Override
  public PhpPsiElement getKey() {
    final PsiElement key = findChildByType(PhpElementTypes.ARRAY_KEY);
    // Null when there is no ARRAY_KEY child or it is not a `PhpPsiElement`; otherwise the
    // wrapper's first PSI child is the key expression.
    return key instanceof PhpPsiElement ? ((PhpPsiElement)key).getFirstPsiChild() : null;
  }

  @Nullable
  @Override
  public PhpPsiElement getValue() {
    final PsiElement value = findChildByType(PhpElementTypes.ARRAY_VALUE);
    return value instanceof PhpPsiElement ? ((PhpPsiElement)value).getFirstPsiChild() : null;
  }
}
