package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;


/**
 * PSI of PHP: Include.
 */
public interface Include extends PhpExpression {
  String getFileName();

  @Nullable PhpPsiElement getArgument();
}
