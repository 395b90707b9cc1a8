package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: ParameterListOwner, an element with an argument list (a call, a new expression, an attribute).
 */
public interface ParameterListOwner extends PhpPsiElement {
  @Nullable ParameterList getParameterList();

  PsiElement @NotNull [] getParameters();

  /** The argument at the index, null when there are fewer. */
  default @Nullable PsiElement getParameter(int index) {
    PsiElement[] parameters = getParameters();
    return index >= 0 && index < parameters.length ? parameters[index] : null;
  }
}
