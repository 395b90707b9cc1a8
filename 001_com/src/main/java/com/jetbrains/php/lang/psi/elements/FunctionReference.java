package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;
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
  /** The argument at the index, null when there are fewer. */
  default @Nullable PsiElement getParameter(int index) {
    PsiElement[] parameters = getParameters();
    return index >= 0 && index < parameters.length ? parameters[index] : null;
  }

}
