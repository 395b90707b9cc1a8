/*
 * An expression for a language construct, which returns its parameters as a non-null array of PSI
 * elements.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: PhpLanguageConstruct.
 */
public interface PhpLanguageConstruct extends PhpExpression {
  PsiElement @NotNull [] getParameters();
}
