/*
 * PSI element for PHP's unset construct. Its arguments are its child PhpPsiElement nodes, and the
 * generic parameter accessors reuse those same children.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnsetImpl extends PhpLanguageConstructImpl implements PhpUnset {
  public PhpUnsetImpl(final ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpUnset(this);
  }

  @Override
  public PhpPsiElement @NotNull [] getArguments() {
    // Every direct child of class PhpPsiElement counts as an argument, so each variable in
    // unset($a, $b) is returned in source order.
    return findChildrenByClass(PhpPsiElement.class);
  }

  @Override
  @NotNull
  public PhpType getType() {
    // unset produces no value, so the type is fixed as void and nothing is inferred.
    return PhpType.VOID;
  }

  @Override
  public PsiElement @NotNull [] getParameters() {
    // Returns the same array as getArguments, so the argument and parameter views cannot disagree.
    return getArguments();
  }

  @Override
  public @Nullable PsiElement getParameter(int index) {
    // index counts only PhpPsiElement children, so tokens such as commas and parentheses are not
    // counted when positions are worked out.
    return PhpPsiUtil.getNthChildOfClass(this, index, PhpPsiElement.class);
  }
}
