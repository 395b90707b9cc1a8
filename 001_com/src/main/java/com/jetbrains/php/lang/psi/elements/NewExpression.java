package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: NewExpression.
 */
public interface NewExpression extends PhpExpression, PhpReference {
  @Nullable ClassReference getClassReference();

  @Nullable ParameterList getParameterList();

  PsiElement @NotNull [] getParameters();
}
