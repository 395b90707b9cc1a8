/*
 * The empty construct, which gives the expressions it checks as a non-null array.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: PhpEmpty.
 */
public interface PhpEmpty extends PhpLanguageConstruct {
  PhpExpression @NotNull [] getVariables();

}
