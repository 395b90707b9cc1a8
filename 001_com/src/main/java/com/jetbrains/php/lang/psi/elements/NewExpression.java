/*
 * Declares a PHP new expression: a reference with an argument list, whose class reference may be
 * null, so callers check it first.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: NewExpression.
 */
public interface NewExpression extends PhpExpression, PhpReference, ParameterListOwner {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof NewExpression;

  @Nullable ClassReference getClassReference();

}
