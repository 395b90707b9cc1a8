package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: FunctionReference.
 */
public interface FunctionReference extends PhpReference, PhpExpression {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof FunctionReference;

  ParameterList getParameterList();

  PsiElement @NotNull [] getParameters();
}
