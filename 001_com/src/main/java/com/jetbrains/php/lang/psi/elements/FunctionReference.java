/*
 * Declares a call to a named function: a reference that is also an expression and owns an argument
 * list.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: FunctionReference.
 */
public interface FunctionReference extends PhpReference, PhpExpression, ParameterListOwner {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof FunctionReference;

  @Override
  ParameterList getParameterList();

}
