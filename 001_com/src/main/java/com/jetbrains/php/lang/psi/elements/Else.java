package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: Else.
 */
public interface Else extends Statement {
  @Nullable PhpPsiElement getStatement();
}
