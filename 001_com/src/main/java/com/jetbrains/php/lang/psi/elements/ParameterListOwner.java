package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: ParameterListOwner.
 */
public interface ParameterListOwner extends PhpPsiElement {
  Parameter @NotNull [] getParameters();

  @Nullable Parameter getParameter(int index);
}
