/*
 * The isset construct, which gives the expressions it tests as a non-null array.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: PhpIsset.
 */
public interface PhpIsset extends PhpLanguageConstruct {
  PhpExpression @NotNull [] getVariables();

}
