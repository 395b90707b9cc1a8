package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: MultiassignmentExpression.
 */
public interface MultiassignmentExpression extends AssignmentExpression {
  PsiElement @NotNull [] getParameters();

  @Nullable PsiElement getParameter(int i);
}
