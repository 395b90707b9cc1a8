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
    // Negative or too-large indexes give null instead of throwing; with 2 arguments, both 2 and -1
    // give null.
    return index >= 0 && index < parameters.length ? parameters[index] : null;
  }

  /** The argument passed by that name, else the one at the index. */
  default @Nullable PsiElement getParameter(@NotNull String name, int index) {
    ParameterList list = getParameterList();
    // Without a list, no name can be matched, so only the index is used.
    return list != null ? list.getParameter(name, index) : getParameter(index);
  }
}
