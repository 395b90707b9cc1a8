package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: ParameterListOwner.
 */
public interface ParameterListOwner extends PhpPsiElement {
  Parameter @NotNull [] getParameters();

  @Nullable Parameter getParameter(int index);
  /** The parameter of the name, null when there is none. */
  default @Nullable Parameter getParameter(@NotNull String name) {
    for (Parameter parameter : getParameters()) {
      if (name.equals(parameter.getName())) return parameter;
    }
    return null;
  }

}
