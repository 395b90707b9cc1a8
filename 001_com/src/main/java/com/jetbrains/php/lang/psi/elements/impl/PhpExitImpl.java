/*
 * PSI node for exit or die. The optional argument is the first PHP child, and getParameters wraps
 * it in an array so that the inherited getParameter(i) reads it like any other construct's
 * parameter.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "exit", "exit($status)" or "die('message')".
 */
public class PhpExitImpl extends PhpLanguageConstructImpl implements PhpExit {
  public PhpExitImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable PhpPsiElement getArgument() {
    return getFirstPsiChild();
  }

  @Override
  public PsiElement @NotNull [] getParameters() {
    PhpPsiElement argument = getArgument();
    // Holds at most one parameter: a bare "exit" gives an empty array, and getParameter(0) then
    // returns null.
    return argument != null ? new PsiElement[]{argument} : PsiElement.EMPTY_ARRAY;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpExit(this);
  }
}
