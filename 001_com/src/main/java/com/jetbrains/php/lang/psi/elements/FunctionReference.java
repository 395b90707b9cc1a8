package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: FunctionReference.
 */
public interface FunctionReference extends PhpReference, PhpExpression {
  ParameterList getParameterList();

  PsiElement @NotNull [] getParameters();
}
