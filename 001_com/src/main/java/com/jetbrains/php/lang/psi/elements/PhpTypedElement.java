package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: PhpTypedElement.
 */
public interface PhpTypedElement extends PsiElement {
  @NotNull PhpType getType();

  default @NotNull PhpType getGlobalType() { return getType().global(getProject()); }
}
