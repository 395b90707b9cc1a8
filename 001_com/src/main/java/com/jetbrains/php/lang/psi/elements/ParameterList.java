/*
 * Declares the argument list of a call, new expression or attribute: it gives arguments by
 * position or by name, and can remove one.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.NotNull;
import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: ParameterList.
 */
public interface ParameterList extends PhpPsiElement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof ParameterList;

  PsiElement @NotNull [] getParameters();

  @Nullable PsiElement getParameter(int index);

  @Nullable PsiElement getParameter(@NotNull String name);

  /**
   * ParameterListOwner.getParameter(name, index) delegates here whenever the owner has a list.
   */
  @Nullable PsiElement getParameter(@NotNull String name, int index);

  void removeParameter(@NotNull PsiElement parameter);

}
